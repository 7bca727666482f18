/*
 * Shows Android alert, text-entry, code-entry and progress dialogs from any thread by storing the
 * request in static fields and sending a numbered message to a Handler that builds the dialog on
 * its own thread. Message 0 is a text prompt, 1 a dialog with up to three buttons, 2 a one-button
 * dialog, 3 the code-entry dialog, and 4 and 5 show and dismiss the progress dialog. In async mode
 * the caller spins in dispatch until a button click clears waiting, then reads result and, for
 * prompts, getInputText. Non-async dialogs return at once, and their buttons call finishDialog,
 * which queues input code 14. reset must run before any show method, since it creates the handler.
 */
package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.i18n.LanguageTable;
import game.mythdefdf.Game;
import game.mythdefdf.R;
import game.mythdefdf.ServerSyncThread;

public class DialogHelper
{
    /**
     * Set true when a dialog is requested and cleared by a button click; it is volatile so the
     * spin loop in dispatch sees the write made on the click's thread.
     */
    private static volatile boolean waiting = false;
    /**
     * Index of the last pressed button: 0 for positive, 1 for neutral, 2 for negative.
     */
    private static int result = -1;
    private static String inputText = "";
    /**
     * When 1, a button press on a non-async dialog shuts the game down; showDialog puts it back to
     * 0.
     */
    private static int mode = 0;
    private static String title = "";
    private static String message = "";
    private static String defaultText = "";
    private static Handler handler;
    /**
     * Labels for the positive, neutral and negative buttons. An empty string omits the neutral or
     * negative button, and those two entries must be non-null when buildDialog runs.
     */
    private static String[] buttons = new String[3];

    public static void reset()
    {
    	// The no-argument Handler binds to the Looper of the calling thread, so reset must run on
    	// the thread that will build the dialogs.
    	createHandler();
	    buttons = new String[3];
    }

    private static void createHandler()
    {
    	handler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
            DialogHelper.onMessage(message);
            }
        };
    }

    /**
     * The dialog is built on the handler's thread. Async waits, as dispatch does, until the code is
     * entered (message 3 reads title and default text back from message and title).
     */
    public static void showNameDialog(final String title, final String defaultText, final boolean async)
    {
	    if (async)
	    {
		    DialogHelper.message = title;
		    DialogHelper.title = defaultText;
		    dispatch(3, true);
		    return;
	    }
	    // Non-async: the dialog is posted to the handler and this method returns at once;
	    // confirming it later runs finishDialog(1).
	    handler.post(new Runnable()
	    {
		    public void run()
		    {
			    buildEntryDialog(title, defaultText, async);
		    }
	    });
    }

	public static void showProgress(String text)
	{
		DialogHelper.message = text;
		// Message 4 builds a progress dialog showing this text; dismissProgress removes it with
		// message 5.
		handler.sendEmptyMessage(4);
	}

    private static void finishDialog(int messageID)
    {
        // Called only from button handlers of non-async dialogs: 1 after the code-entry dialog, 2
        // after the other dialogs.
        switch (messageID)
        {
	        case 1:
		        final ServerSyncThread workerThread = Game.workerThread;
		        // Sent off the main thread: the request waits on the network, and its answer may
		        // show a dialog that waits for this thread's handler.
		        if (workerThread != null)
			        new Thread(new Runnable()
			        {
				        public void run()
				        {
					        workerThread.reloadProfile(false);
				        }
			        }).start();
		        break;
	        case 2:
		        // Mode 1 shuts the game down and returns before the input code below is queued.
		        if (mode == 1)
		        {
		            Game.shutdown();
			        return;
		        }
		        mode = 0;
		        break;
        }
        // Queues input code 14 with value 0 into the shared InputHandler queue on every path
        // except the mode 1 shutdown, and skips this if InputHandler was never initialized.
        if (InputHandler.instance != null)
            InputHandler.instance.enqueueCode(14, 0);
    }

    public static int promptText(String title, String message, String defaultEntry, String btn1, String btn2)
    {
        DialogHelper.title = title;
        DialogHelper.message = message;
        DialogHelper.defaultText = defaultEntry;
        // An empty negative label leaves the prompt with at most two buttons.
        buttons[0] = btn1;
    buttons[1] = btn2;
    buttons[2] = "";
        // Message 0 builds the text-entry dialog; the entered text is saved to inputText when the
        // positive button is pressed.
        return dispatch(0, true);
    }

    public static void dismissProgress()
    {
        handler.sendEmptyMessage(5);
    }

    private static int dispatch(int messageID,boolean async)
    {
        // Set before the message is sent, so the loop below cannot miss a click that clears it.
        waiting = true;
    	if (async)
    	{
	        handler.sendEmptyMessage(messageID);
	        // Busy-waits with Thread.yield. This must not run on the handler's own thread, or the
	        // dialog would never be built and the loop would never end.
	        while (waiting)
	            Thread.yield();
    	}
        else{
        // Non-async: builds directly on the calling thread and returns whatever result holds now,
        // before any click; the button handlers then call finishDialog.
        buildDialog(messageID, async);
        }
        return result;
    }

    public static int showDialog(String title, String message, String txt1, String txt2, String txt3, boolean async)
    {
    	mode = 0;
    	return prepareDialog(title, message, txt1, txt2, txt3, async);
    }

    private static int prepareDialog(String title, String message, String txt1, String txt2, String txt3, boolean async)
    {
	    DialogHelper.title = title;
	    DialogHelper.message = message;
	    buttons[0] = txt1;
	    buttons[1] = txt2;
	    buttons[2] = txt3;
	    return dispatch(1, async);
    }

    public static int showDialogMode(String title, String message, String txt1, String txt2, String txt3, boolean async, int mode)
    {
    	DialogHelper.mode = mode;
    	return prepareDialog(title, message, txt1, txt2, txt3, async);
    }
    
    public static int showConfirm(String title, String message, String btnOK)
    {
	    // Always async, so the caller blocks until OK is pressed and gets 0.
	    return showButtons(title, message, btnOK, true);
    }

    public static int showButtons(String title, String message, String btnOK, boolean async)
    {
        DialogHelper.title = title;
        DialogHelper.message = message;
        // The blank neutral and negative labels make buildDialog show only the one button.
        buttons[0] = btnOK;
    buttons[1] = "";
    buttons[2] = "";
        return dispatch(2, async);
    }

    private static void onMessage(Message message)
    {
        // Message 3 passes the stored fields back in their original order. Ids 0, 1 and 2 fall
        // through to buildDialog.
        if (message.what == 3)
            buildEntryDialog(DialogHelper.message, DialogHelper.title, true);
        else if (message.what == 4)
        {
            // Indeterminate, non-cancelable progress dialog, kept in Game.progressDialog so
            // message 5 can dismiss it.
            Game.progressDialog = ProgressDialog.show(FileHandles.context, "", DialogHelper.message, true, false);
        }
        else if (message.what == 5)
        {
            // Dismissing when no progress dialog is shown does nothing.
            if (Game.progressDialog != null)
            {
                Game.progressDialog.dismiss();
                Game.progressDialog = null;
            }
        }
        else
            buildDialog(message.what, true);
    }

    public static String getInputText()
    {
        return inputText;
    }

    public static void buildDialog(int messageID, final boolean async)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(FileHandles.context);
        LayoutInflater factory;
        EditText inputField = null;
        // Message 0 adds the text-entry layout; every other id shows the message as plain text.
        if (messageID == 0)
        {
            View entryView = null;
            factory = LayoutInflater.from(FileHandles.context);
            try
            {
                entryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
            }
           catch (Exception fe)
            {
                fe.printStackTrace();
            }
            TextView tv = (TextView)entryView.findViewById(R.id.profilename_view);
            inputField = (EditText)entryView.findViewById(R.id.profilename_edit);
            inputField.addTextChangedListener(new TextWatcher()
            {

                public void afterTextChanged(Editable s)
                {
                    // Caps the entry at 32 characters; for example, 40 typed characters lose the
                    // last 8.
                    if (s.toString().length() > 32)
                    {
                        s.replace(32, s.toString().length(), "");
                    }
                    // Strips '^' characters from the entry.
                    for (int i = 0; i < s.toString().length(); i++)
                    {
                        if (s.charAt(i) == '^')
                            s.replace(i, i + 1, "");
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
            tv.setText(message);
            inputField.setText(defaultText);
            builder.setView(entryView);
        }
        else
            builder.setMessage(message);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle(title);
        builder.setCancelable(false);
        // Final copy so the click listener can read the field. It is null for non-entry dialogs,
        // so no text is stored for them.
        final EditText enteredField = inputField;
        builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (enteredField != null)
                    inputText = enteredField.getText().toString();
                result = 0;
                waiting = false;
                // Non-async callers have already returned from dispatch, so the button itself runs
                // finishDialog.
                if (!async)
                    finishDialog(2);
            }
        });
        // buttons[1] must be non-null here; an empty label leaves out the neutral button.
        if (buttons[1].length() != 0)
        {
            builder.setNeutralButton(buttons[1], new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    result = 1;
                    waiting = false;
                    if (!async)
                        finishDialog(2);
                }
            });
        }
        if (buttons[2].length() != 0)
           {
              builder.setNegativeButton(buttons[2], new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    result = 2;
                    waiting = false;
                    if (!async)
                        finishDialog(2);
                }
            });
        }
        builder.show();
    }

	private static void buildEntryDialog(String title, String defaultText, final boolean async)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(FileHandles.context);
		LayoutInflater factory = LayoutInflater.from(FileHandles.context);
		View entryView = null;
		try
		{
			entryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		}
		catch (Exception fe)
		{
			fe.printStackTrace();
		}
		TextView tv = (TextView)entryView.findViewById(R.id.profilename_view);
		final EditText inputField = (EditText)entryView.findViewById(R.id.profilename_edit);
   	    inputField.setFilters(new InputFilter[]
   	    {
	   	    new InputFilter()
		    {
		    	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		    	{
		    		// Accepts input only while the field holds fewer than 16 characters, or when
		    		// the edit replaces the full span 0..16; otherwise the change is dropped by
		    		// returning an empty string.
		    		if ((dstart == 0 && dend == 16) || (dest.toString().length() < 16))
		    		{
				    	String code = "";
		    			for (int i = 0; i < source.length(); i++)
		    			{
		    				char c = source.charAt(i);
				            // Lower-case letters are upper-cased, and only A-Z and 1-9 are kept,
				            // so typing "a0b!" inserts "AB".
				            if (c >= 'a' && c <= 'z')
				            	c = Character.toUpperCase(c);
		    				if ((c >= 'A' && c <= 'Z') || (c >= '1' && c <= '9'))
		    				{
		    					code += c;
		    					continue;
		    				}
		    			}			      			
		    			return code;
		    		}
		    		return "";
		    	}
		    }
		});
		tv.setText(title);
		inputField.setText(defaultText);
		builder.setView(entryView);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle("Myth Defense DF");
		builder.setCancelable(false);
		// The button label is entry 335 of LanguageTable.
		builder.setPositiveButton(LanguageTable.getText(335), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Clears both flags, releasing a caller spinning in dispatch; a non-async
				// confirmation then runs finishDialog(1), which reloads the profile.
				Game.dialogWaiting = false;
				waiting = false;
				inputText = inputField.getText().toString();
				if (!async)
					finishDialog(1);
			}
		});
		// Waiting and Game.dialogWaiting are set before showing the dialog and cleared by the positive
		// button.
		Game.dialogWaiting = true;
		waiting = true;
		builder.show();
	}
}
