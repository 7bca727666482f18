/*
 * Turns Android touch and key events into fixed-size integer records in a 16-slot ring buffer,
 * which a consumer reads with poll or peekEvent. Each record holds a type code, x, y, a time or
 * scale value and a data value. Types 1, 2 and 3 come from touch down, up and move, 81 from a
 * two-finger pinch and 84 from position deltas, while key events carry the key code as data.
 * enqueue writes under the Mutex and then updates the tracked position, which turns moves into
 * delta events. initialize creates one static instance that other classes, such as DialogHelper,
 * share.
 */
package app.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import game.engine.MathUtil;

/**
 * Queues touch and key input events.
 */
public class InputHandler
{
	/**
	 * peekEvent and poll overwrite and return the same instance each time, so callers must copy
	 * its fields before the next call.
	 */
	public static class QueuedEvent
	{
		public int type;
		public int x;
		public int y;
		public int data;
		/**
		 * The stored int times 0.00001; pinch events use it to carry the scale factor.
		 */
		public float time;
	}

	/**
	 * Indexed by key code 0..128; an entry is true while the last event for that key had type 9.
	 */
	private boolean[] keyDown = null;
	public static InputHandler instance = null;
	private int downX = 0;
	private int downY = 0;
	private boolean multiTouch = true;
	/**
	 * Static count of ACTION_MOVE events since resetMoveThrottle; moves after the third are
	 * dropped.
	 */
	private static int moveThrottle = 0;
	// Each queued event occupies 6 ints: type, x, y, time, data, skip flag.
	private int[] queue = new int[96];
	/**
	 * Slot of the oldest queued event, 0..15.
	 */
	private int head = 0;
	/**
	 * Number of queued events, capped at 15.
	 */
	private int count = 0;
	private QueuedEvent current;
	Mutex lock;
	/**
	 * Finger distance when a pinch started, or -1 when no pinch is in progress.
	 */
	private float pinchDistance = -1;
	private int prevX = 0;
	private int prevY = 0;
	/**
	 * Last position seen by trackMouse; prevX and prevY hold the one before it.
	 */
	private int x = 0;
	private int y = 0;
	private String text = "";

	public InputHandler()
	{
		current = new QueuedEvent();
		lock = new Mutex();
	}

	public static void initialize()
	{
		instance = new InputHandler();
		instance.clearKeys();
	}

	private void clearKeys()
	{
		// 129 entries, so every key code 0 through 128 accepted by onKey fits.
		keyDown = new boolean[129];
		for (int i = 0; i < keyDown.length; i++)
			keyDown[i] = false;
		clear();
	}

	public QueuedEvent peekEvent(int index)
	{
		// The index counts from the oldest event; an empty queue or an index out of range returns
		// null.
		if (count > 0 && index < count)
		{
			lock.acquire();
			// Each slot is 6 ints, so slot (head+index) mod 16 starts at that slot number times 6;
			// for example, head 14 and index 3 read slot 1 at offset 6.
			int ptr = ((head + index) % 16) * 6;
			// A slot flagged by setSlotFlag is reported as type 0, and its other fields keep their
			// previous values.
			if (queue[ptr + 5] == 1)
				current.type = 0;
			else
			{
				current.type = queue[ptr + 0];
				current.x = queue[ptr + 1];
				current.y = queue[ptr + 2];
				current.data = queue[ptr + 4];
				// For example, a pinch stored as 125000 reads back as 1.25.
				current.time = 0.00001f * queue[ptr + 3];
			}
			lock.release();
		}
		else
			return null;
		return current;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getCount()
	{
		return count;
	}

	public String takeText()
	{
		lock.acquire();
		// Returns the pending text and empties it in one locked step.
		String ret = String.copyValueOf(text.toCharArray());
		text = "";
		lock.release();
		return ret;
	}

	public QueuedEvent poll()
	{
		if (count <= 0)
			return null;
		lock.acquire();
		int ptr = head * 6;
		if (queue[ptr + 5] == 1)
			current.type = 0;
		else
		{
			current.type = queue[ptr + 0];
			current.x = queue[ptr + 1];
			current.y = queue[ptr + 2];
			current.data = queue[ptr + 4];
			current.time = 0.00001f * queue[ptr + 3];
		}
		// Advances head by one slot, wrapping from 15 to 0.
		head = (head + 1) % 16;
		count--;
		lock.release();
		return current;
	}

	private void trackMouse(int evt, int x, int y, int time, int data)
	{
		switch (evt)
		{
			// A down event sets both the current and previous position, so the first move is
			// measured from the touch point.
			case 1:
			{
				prevX = x;
				this.x = x;
				prevY = y;
				this.y = y;
			} break;
			case 3:
			{
				prevX = this.x;
				prevY = this.y;
				this.x = x;
				this.y = y;
				int dx = this.x - prevX;
				int dy = this.y - prevY;
				// For example, last position (10,20) and a move to (15,18) give dx 5 and dy -2,
				// queued as type 84. That enqueue calls trackMouse with type 84, which matches no
				// case, so there is no recursion.
				if (dx != 0 || dy != 0)
					enqueue(84, dx, dy, 0, 0);
			} break;
		}
	}

	private void handleLegacyTouch(MotionEvent event)
	{
		int t = 0;
		int action = event.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				t = 1;
				break;
			case MotionEvent.ACTION_UP:
				t = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				t = 3;
				break;
		}
		// Actions other than down, up and move are ignored.
		if (t != 0)
			enqueue(t, (int)event.getX() - downX, (int)event.getY() - downY, 1, 0);
	}

	public void handleTouch(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			moveThrottle++;
			// Only the first three moves after each resetMoveThrottle pass; the fourth returns
			// here.
			if (moveThrottle > 3)
				return;
		}
		// Devices at API level 9 or above take the pointer-aware path.
		if (Build.VERSION.SDK_INT >= 9)
			processTouch(event);
		else
			handleLegacyTouch(event);
	}

	public void setSlotFlag(int offset, boolean active)
	{
		// Flags the slot offset events after head; a value of 1 makes peekEvent and poll report it
		// as type 0.
		int ptr = ((head + offset) % 16) * 6;
		queue[ptr + 5] = active ? 1 : 0;
	}

	public void clear()
	{
		lock.acquire();
		head = 0;
		// Only the first slot's type is zeroed; the other stale slots cannot be reached once count
		// is 0.
		queue[0] = 0;
		count = 0;
		lock.release();
	}

	public void enqueueCode(int evt, int value)
	{
		enqueue(evt, 0, 0, 0, value);
	}

	public void resetMoveThrottle(float elapsed)
	{
		moveThrottle = 0;
	}

	public void enqueue(int evt, int x, int y, int time, int data)
	{
		lock.acquire();
		// Writes to the slot just past the newest event. count stops at 15, so once the queue is
		// full each new event goes into slot head+15 without raising count.
		int ptr = ((head + count) % 16) * 6;
		queue[ptr + 1] = x;
		queue[ptr + 2] = y;
		queue[ptr + 3] = time;
		queue[ptr + 0] = evt;
		queue[ptr + 4] = data;
		queue[ptr + 5] = 0;
		if (count < 15)
			count++;
		lock.release();
		// Runs after the lock is released; for type 3 it may queue a type 84 delta, which takes
		// the lock again.
		trackMouse(evt, x, y, time, data);
	}

	public boolean onKey(int keyCode, KeyEvent msg, int type)
	{
		// Codes outside 0..128 are rejected with false, and nothing is queued for them.
		if (keyCode < 0 || keyCode > 128)
			return false;
		// Type 9 marks the key as down; any other type marks it as up.
		keyDown[keyCode] = type == 9;
		enqueue(type, 0, 0, 0, 0 | keyCode);
		return true;
	}

	@TargetApi(9)
	public void processTouch(MotionEvent event)
	{
		int count = event.getPointerCount();
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int x = (int)event.getX(pointerIndex);
		int y = (int)event.getY(pointerIndex);
		int action = event.getActionMasked();
		int t = 0;

		// Only one or two pointers are handled; events with three or more are ignored.
		switch (count)
		{
			case 1:
			{
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						t = 1;
						break;
					case MotionEvent.ACTION_UP:
						t = 2;
						break;
					case MotionEvent.ACTION_MOVE:
						t = 3;
						break;
				}
				if (t != 0)
					enqueue(t, x - this.downX, y - this.downY, 1, 0);
				// Any single-pointer event ends a pinch.
				pinchDistance = -1;
			} break;
			case 2:
			{
				if (multiTouch)
				{
					action = event.getActionMasked();
					int id0, id1;
					float x0, y0, x1, y1;
					id0 = event.getPointerId(0);
					x0 = event.getX(0);
					y0 = event.getY(0);
					id1 = event.getPointerId(1);
					x1 = event.getX(1);
					y1 = event.getY(1);
					switch (action)
					{
						case MotionEvent.ACTION_POINTER_DOWN:
						{
							// A second finger going down records the starting distance.
							pinchDistance = MathUtil.length2D(x0 - x1, y0 - y1);
						}
						break;
						case MotionEvent.ACTION_MOVE:
						{
							if (pinchDistance > 0)
							{
							// A pinch gesture has started, or is in progress.

								float newDistance = MathUtil.length2D(x0 - x1, y0 - y1);
								// A factor of 1.25 means the fingers are now 25% farther apart. It
								// is scaled by 100000 into the time field, and the event is placed
								// at the midpoint between the fingers.
								float factor = newDistance / pinchDistance;
								enqueue(81, (int)(x0+x1)/2, (int)(y0+y1)/2, (int)(100000*factor), 0);
								FileHandles.logInfo("EVT_GESTURE_PINCH: " + factor);
							}
						}
						break;
						case MotionEvent.ACTION_POINTER_UP:
						{
							pinchDistance = -1;
						} break;
					}
				}
			} break;
		}
	}
}
