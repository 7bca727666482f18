package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the stub interface of Google Play's expansion-file downloader library, which no
 * registry here serves: the receiving end of a client or service, with its messenger.
 */
public interface IStub {
	Messenger getMessenger();

	/** Binds to the download service (client stubs). */
	void connect(Context c);

	/** Unbinds from the download service (client stubs). */
	void disconnect(Context c);
}
