/*
 * Wraps CRC32 to accumulate a checksum over byte ranges, read its current value and reset it.
 */
package app.core;

import java.util.zip.CRC32;

public class Checksum
{
	private CRC32 crc;
	public Checksum()
	{
		crc = new CRC32();
	}

	public long getChecksum()
	{
		return crc.getValue();
	}

	public void reset()
	{
		crc.reset();
	}

	public void update(byte[] buf, int offset, int len)
	{
		crc.update(buf, offset, len);
	}
}
