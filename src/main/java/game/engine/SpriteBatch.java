/*
 * Keeps vertex data for a batch of quads in direct native-order buffers and mirrors it into GL
 * buffer objects, drawing through OpenGL ES 1.1 or 2.0 as chosen by Engine.glVersion. init decodes
 * the format flags, allocates separate per-attribute buffers (version 1) or one interleaved float
 * buffer (version 2), builds a 16-bit index buffer, uploads everything, registers with
 * Engine.glRenderer and only then sets ready. Callers write through the set methods, call flush to
 * push client data to GL, then draw, which does nothing until ready. Version 1 tracks changes in
 * dirtyFlags; version 2 re-sends the whole interleaved buffer. The static frozen flag makes every
 * put method return without writing, for all batches.
 */
package game.engine;

import android.annotation.TargetApi;
import android.opengl.GLES11;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

public class SpriteBatch {

	// Two triangles per quad over corners top-left, top-right, bottom-left, bottom-right.
	private static final char[] indexPattern = new char[] { 0, 1, 2, 2, 1, 3 };
		
	private FloatBuffer positions = null;
	private FloatBuffer normals   = null;
	private FloatBuffer texCoords = null;
	private CharBuffer  indices   = null;
	private FloatBuffer colors    = null;
	
	/**
	 * Floats per position, taken from the low two bits of the format flags; the interleaved writer
	 * handles only 2 or 3.
	 */
	int positionSize;
	int texCoordSize;
	/**
	 * Float offsets of each attribute inside one interleaved vertex; bindAttributes treats zero as
	 * "attribute absent", which works because the position always occupies offset 0.
	 */
	int colorOffset;
	int normalOffset;
	int texOffset;
	
	int vertexFlags;
	/**
	 * Counted in floats, not bytes; every GL call that needs bytes multiplies it by 4.
	 */
	int stride;
	int maxVertices;

	/**
	 * GL buffer names; zero means not generated yet, which is what uploadFixed checks before
	 * creating buffers.
	 */
	private int vertexBufferId;
	private int indexBufferId;
	private int texCoordBufferId;
	private int colorBufferId;
	
	// No-op hook called between GL state changes.
	private void resetState() {
	}
	
	@TargetApi(9)
	private void bindAttributes() {
		// Uses fixed attribute locations 0 to 3 for position, normal, color and texture
		// coordinate; the pointers are byte offsets into whatever is bound to GL_ARRAY_BUFFER, so
		// the vertex buffer must be bound first. With flags 0x32 the stride is 8 floats, giving 32
		// bytes, color at byte 8 and texture coordinates at byte 24.
		int stride = this.stride * 4;
		final int glTypeFloat = GLES20.GL_FLOAT;
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glVertexAttribPointer(0, this.positionSize, glTypeFloat, false, stride, 0);
		
		if (this.normalOffset != 0) {
			GLES20.glEnableVertexAttribArray(1);
			GLES20.glVertexAttribPointer(1, 3, glTypeFloat, false, stride, this.normalOffset * 4);
		} else {
			GLES20.glDisableVertexAttribArray(1);
		}
		this.resetState();
		if (this.colorOffset != 0) {
			GLES20.glEnableVertexAttribArray(2);
			GLES20.glVertexAttribPointer(2, 4, glTypeFloat, false, stride, this.colorOffset * 4);
		} else {
			GLES20.glDisableVertexAttribArray(2);
		}
		this.resetState();
		if (this.texOffset != 0) {
			GLES20.glEnableVertexAttribArray(3);
			GLES20.glVertexAttribPointer(3, 2, glTypeFloat, false, stride, this.texOffset * 4);
		} else {
			GLES20.glDisableVertexAttribArray(3);
		}
	}
	
	@TargetApi(8)
	public void uploadShader() {
		int buffer[] = new int[1];
		
		
		GLES20.glGenBuffers(1, buffer, 0);
		this.vertexBufferId = buffer[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		// The interleaved buffer is DYNAMIC_DRAW because uploadRange rewrites it, while indices
		// never change after init and use STATIC_DRAW.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positions.capacity() * 4, positions, GLES20.GL_DYNAMIC_DRAW);
		resetState();
		
		GLES20.glGenBuffers(1, buffer, 0);
		indexBufferId = buffer[0];
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// length() counts chars from the current position, which init resets to 0, so the whole
		// index buffer is sent at 2 bytes per index.
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length() * 2, indices, GLES20.GL_STATIC_DRAW);
		
		
	}
	
	@TargetApi(9)
	public void drawWithAttributes(int mode, int offset,int count) {
		// count and offset are in triangles: count 0 draws every index, and offset 4 with count 2
		// draws 6 indices starting at byte 24 (3 indices of 2 bytes each). The mode argument is
		// not used; triangles are always drawn.
		if (!ready) return;
		int numIndices = 0;
		if (count == 0) {
			numIndices = indices.length();
		} else {
			numIndices = count * 3;			
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		bindAttributes();
		resetState();
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_SHORT, offset * 3 * 2);
		// Unbinding leaves no buffer bound for later client-side GL calls.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	public void init(int maxVertices,int vertexFlags, int indexBufferSize) {
		// An index size of -1 asks for generated quad indices, 6 per 4 vertices; for example, 100
		// vertices give 25 quads and 150 indices, and integer division drops leftover vertices.
		boolean generateIndices = (indexBufferSize == -1);
		if (generateIndices) {
			indexBufferSize = (maxVertices / 4) * 6;
		}
		// Cleared first so draw skips this batch while its buffers are being rebuilt.
		this.ready = false;
		this.maxVertices = maxVertices;
		if (positions != null) {
			positions.clear();
			indices.clear();
			if (texCoords != null) {
				texCoords.clear();
			}
			if (colors != null) {
				colors.clear();
			}
		}
		this.setVertexFormat(vertexFlags);
		switch (Engine.glVersion) {
		case 1:
			allocateBuffers();
			break;
		case 2:
			allocateInterleaved();
			break;
		}
		// Two bytes per index in native order so GL reads them as unsigned shorts; without
		// generation the buffer stays zero-filled, as allocateDirect guarantees.
		ByteBuffer buffer = ByteBuffer.allocateDirect(indexBufferSize * 2);
		buffer.order(ByteOrder.nativeOrder());
		indices = buffer.asCharBuffer();
		if (generateIndices) {
			indices.position(0);
			for (int i=0; i < indexBufferSize; i++) {
				int patternIndex = i % 6;
				int quad = i / 6;
				// Quad q gets the pattern shifted by 4q, e.g. quad 1 gives 4,5,6,6,5,7; the char
				// cast keeps 16 bits, so vertex numbers must stay below 65536.
				indices.put((char)(indexPattern[patternIndex] + quad * 4));
			}	
		}
		// Rewound so the upload reads the buffer from its start.
		indices.position(0);
		this.upload();
		Engine.glRenderer.addBatch(this);
		ready = true;
	}
	
	public void allocateInterleaved() {
		// All attributes share this one buffer at their offsets, so the separate buffers are
		// nulled; 100 vertices of stride 8 take 3200 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(maxVertices * stride * 4);
		buffer.order(ByteOrder.nativeOrder());
		this.positions = buffer.asFloatBuffer();
		this.normals   = null;
		this.colors    = null;
		this.texCoords = null;
		positions.position(0);
	}
	
	public void allocateBuffers() {
		// Each attribute gets its own tightly packed buffer: normals 3 floats, colors 4, texture
		// coordinates texCoordSize.
		ByteBuffer buffer = ByteBuffer.allocateDirect(maxVertices * positionSize * 4);
		buffer.order(ByteOrder.nativeOrder());
		this.positions = buffer.asFloatBuffer();
		positions.position(0);
		// normals
		if ((vertexFlags & 0x8) != 0) {
			ByteBuffer normalBuffer = ByteBuffer.allocateDirect(maxVertices * 3 * 4);
			normalBuffer.order(ByteOrder.nativeOrder());
			this.normals = normalBuffer.asFloatBuffer();
			normals.position(0);
		}
		// colors
		if ((vertexFlags & 0x10) != 0) {
			ByteBuffer colorBuffer = ByteBuffer.allocateDirect(maxVertices * 4 * 4);
			colorBuffer.order(ByteOrder.nativeOrder());
			this.colors = colorBuffer.asFloatBuffer();
			colors.position(0);
			colors.position(0);
		}
		if (this.texCoordSize != 0) {
			ByteBuffer texBuffer = ByteBuffer.allocateDirect(maxVertices * this.texCoordSize * 4);
			texBuffer.order(ByteOrder.nativeOrder());
			this.texCoords = texBuffer.asFloatBuffer();
			texCoords.position(0);
		}
	}

	public void upload() {
		// Any glVersion other than 1 or 2 uploads nothing.
		switch (Engine.glVersion) {
		case 1:
			uploadFixed();
			break;
		case 2:
			uploadShader();
			break;
		}
	}

	public void uploadFixed() {
		// Returns early so repeated calls do not create buffers twice; clearBufferIds resets the
		// ids to allow a fresh upload.
		if (this.vertexBufferId != 0) {
			return;
		}
		try {
		
			final int[] ids = new int[1];
			
			// Upload vertices
			GLES11.glGenBuffers(1, ids, 0);
			this.vertexBufferId = ids[0];
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, positions.capacity() * 4, positions, GLES11.GL_DYNAMIC_DRAW);
			
			// Upload Texture coordinates, if available
			if (this.texCoords != null) {
				GLES11.glGenBuffers(1, ids, 0);
				this.texCoordBufferId = ids[0];
				GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
				GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords, GLES11.GL_DYNAMIC_DRAW);
			}
			
			// Upload vertex colors, if available
			if (this.colors != null) {
				GLES11.glGenBuffers(1, ids, 0);
				this.colorBufferId = ids[0];
				GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, colorBufferId);
				GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, colors.capacity() * 4, colors, GLES11.GL_DYNAMIC_DRAW);
			}
			
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
			
			// Upload indices
			GLES11.glGenBuffers(1, ids, 0);
			indexBufferId = ids[0];
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			int bytes = indices.capacity() * 2;
			indices.position(0);
			GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, bytes, indices, GLES11.GL_STATIC_DRAW);
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
			
			this.resetState();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void drawFixed(final int mode, final int offset,final int count) {
		// Assumes 2 packed floats for positions and texture coordinates; only the color array is
		// enabled here, and it is disabled again after every draw.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, 0);
		if (colors != null) {
			GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, colorBufferId);
			GLES11.glColorPointer(4, GLES11.GL_FLOAT, 0, 0);
		}
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// count is in triangles, so 3 indices each, and offset becomes a byte offset of 6 bytes
		// per triangle.
		GLES11.glDrawElements(GLES11.GL_TRIANGLES, count * 3, GLES11.GL_UNSIGNED_SHORT, offset * 3 * 2);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
	}
	
	private void putColors(float[] data, int offset, int n) {
		if (frozen) {
			return;
		}
		colors.position(offset * 4);
		n *= 4;
		colors.position(offset * 4 * 4);
		for (int i=0;i<n*4;i++) {
			colors.put(data[i % 4 + (i >> 4)*4]);
		}
		colors.position(0);
		// Marks the color buffer for flushDirty.
		dirtyFlags |= 8;
	}
	
	
	public void draw(int mode, int offset, int length) {
		if (ready) {
			// A length of 0 draws nothing, so drawWithAttributes never sees count 0 from here.
			if (length != 0) {
				switch (Engine.glVersion) {
				case 1:
					drawFixed(mode, offset, length);
					break;
				case 2:
					drawWithAttributes(mode,offset, length);
					break;
				}
			}
		}
	}
		
	/**
	 * Bit 1 marks positions, 4 texture coordinates and 8 colors; set by the version 1 put methods
	 * and cleared by flushDirty.
	 */
	private int dirtyFlags = 0;
	private boolean ready = false;
	
	private void flushDirty() {
		if ((dirtyFlags & 1) != 0) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.vertexBufferId);
			// Re-sends the whole buffer from offset 0; the put methods leave its position at 0, so
			// all of it is read.
			GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, positions.capacity() * 4, positions);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		}
		if ((dirtyFlags & 4) != 0) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.texCoordBufferId);
			GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, texCoords.capacity() * 4, texCoords);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		}
		if ((dirtyFlags & 8) != 0) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.colorBufferId);
			GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, colors.capacity() * 4, colors);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		}
		dirtyFlags = 0;
	}
	
	/**
	 * Static, so freezing affects every batch at once.
	 */
	public static boolean frozen = false;
	
	public void flush() {
		switch (Engine.glVersion) {
		case 1:
			this.flushDirty();
			break;
		case 2:
			// Offset 0 and count 0 mean every vertex from the start.
			uploadRange(0,0);
			break;
		}
	}
	
	@TargetApi(8)
	public void uploadRange(int offset,int n) {
		if (n == 0) {
			// Offsets are in vertices; with stride 8, offset 10 and n 5 give byte offset 320 and
			// 160 bytes.
			n = maxVertices - offset;
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * this.stride * 4, n * this.stride * 4, this.positions);
		this.resetState();
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	public void putInterleavedColors(float[] data, int offset, int n) {

		if (frozen) {
			return;
		}
		
		int cIndex = this.colorOffset + this.stride * (offset * 4);
		n *= 4;

		for (int i=offset*4;i<offset*4 + n;i++) {
			int iu = i / 4 * 4;
			this.positions.put(cIndex, data[iu]);
			this.positions.put(cIndex + 1, data[iu + 1]);
			this.positions.put(cIndex + 2, data[iu + 2]);
			this.positions.put(cIndex + 3, data[iu + 3]);
			cIndex += this.stride;
		}

	}

	public void putInterleavedPositions(float[] data, int offset, int n) {
		if (frozen) {
			return;
		}
		// Absolute puts leave the buffer position unchanged; data is read starting from the same
		// vertex offset, unlike putPositions, which reads from data[0]. With positionSize 2,
		// stride 8, offset 3 and n 2, data[6..9] goes to floats 24, 25, 32 and 33.
		int cIndex = 0 + stride * offset;
		int ip = offset * positionSize;
		int iw = ip + n * positionSize;
		
		// Position sizes other than 2 or 3 write nothing.
		switch (positionSize) {
		case 2:
			for (int i=ip;i<iw;i+=2) {
				this.positions.put(cIndex, data[i]);
				this.positions.put(cIndex + 1, data[i + 1]);	
				cIndex += stride;
			}
			break;
		case 3:
			for (int i=ip;i<iw;i+=3) {
				this.positions.put(cIndex, data[i]);
				this.positions.put(cIndex + 1, data[i + 1]);	
				this.positions.put(cIndex + 2, data[i + 2]);	
				cIndex += stride;
			}
			break;
		}

	}

	public void putInterleavedTexCoords(float[] data, int offset, int n) {
		if (frozen) {
			return;
		}
		// Always writes 2 floats per vertex, whatever texCoordSize is.
		int cIndex = this.texOffset + stride * offset;
		int ip = offset * 2;
		int iw = ip + n * 2;
		for (int i=ip;i<iw;i+=2) {
			this.positions.put(cIndex, data[i]);
			this.positions.put(cIndex + 1, data[i + 1]);	
			cIndex += stride;
		}
	}
	
	public void clearBufferIds() {
		// Only forgets the names; the GL buffers themselves are not deleted.
		this.vertexBufferId = 0;
		this.indexBufferId = 0;
		this.texCoordBufferId = 0;
		this.colorBufferId = 0;
	}
	
	public void setColors(float[] data, int offset, int n) {
		switch (Engine.glVersion) {
		case 1:
			putColors(data, offset, n);
			break;
		case 2:
			putInterleavedColors(data, offset, n);
			break;
		}
	}
	
	public void setPositions(float[] data, int offset, int n) {
		switch (Engine.glVersion) {
		case 1:
			putPositions(data, offset, n);
			break;
		case 2:
			putInterleavedPositions(data, offset, n);
			break;
		}
		
	}
	
	public void setTexCoords(float[] data, int offset, int n) {
		switch (Engine.glVersion) {
		case 1:
			putTexCoords(data, offset, n);
			break;
		case 2:
			putInterleavedTexCoords(data, offset, n);
			break;
		}
	}
	
	public void setVertexFormat(int flags) {
		this.vertexFlags = flags;
		// The size comes from the low two bits and each present attribute is appended in turn; for
		// flags 0x32 this gives position size 2, color at 2 and texture at 6 with texCoordSize
		// (0x20>>5)*2=2, for a stride of 8. Setting 0x40 as well gives 6 texture floats, but only
		// when 0x20 is present.
		int stride = this.positionSize = flags & 0x3;
		// normals
		if ((flags & 0x8) != 0) {
			this.normalOffset = stride;
			stride += 3;
		}
		// colors
		if ((flags & 0x10) != 0) {
			this.colorOffset = stride;
			stride += 4;
		}
		// texture coordinates
		if ((flags & 0x20) != 0) {
			this.texOffset = stride;
			// Calculate sizes of one or more texture coordinates
			this.texCoordSize = ((flags & 0x60) >> 5) * 2;
			stride += this.texCoordSize;
		}
		this.stride = stride;
	}
	
	private void putPositions(float[] data, int offset, int n) {
		if (frozen) {
			return;
		}
		// Two floats per vertex; data is read from its start and written at the vertex offset,
		// then the position is rewound for flushDirty.
		int ip = offset * 2;

		positions.position(ip);
		positions.put(data, 0, n * 2);
		positions.position(0);
		
		dirtyFlags |= 0x1;
	}
	
	private void putTexCoords(float[] data, int offset, int n) {
		if (frozen) {
			return;
		}
		int ip = offset * 2;
		
		// Same layout as putPositions, marking bit 4 for flushDirty.
		texCoords.position(ip);
		texCoords.put(data, 0, n * 2);
		texCoords.position(0);
		
		dirtyFlags |= 0x4;
	}
	
}
