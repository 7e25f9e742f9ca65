/*
 * Shows remote window frames on a TextureView and relays the user's touch, key and soft-keyboard
 * input back to the hosting NuboClientActivity. A producer calls setBitmap, setDirty and
 * setIsReady(true), then drawFrame. drawFrame waits for the surface and consumes the ready flag
 * under mDrawLock. It then paints the dirty area with the bitmap and an optional watermark, both
 * scaled by screen density. Text input goes through a hidden EditText shared through the activity:
 * setupInput stores the editor state, onCreateInputConnection copies it into that EditText and the
 * EditorInfo and wraps its connection in a PanelInputConnection, and updateSelection pushes remote
 * selection changes to the input method.
 */
package panel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.media.AudioManager;
import com.taldalio.util.Log;

/**
 * Remote Desktop Panel Content view drawn on a TextureView.
 * - Displays watermark on top of the frame.
 * - Handles touch (mouse) & key input events.
 * - Handles input text (IME).
 */
public final class TextureViewPanel extends TextureView implements TextureView.SurfaceTextureListener,
ContentView, View.OnTouchListener, View.OnKeyListener
{
	/** Check whether surface is ready for drawing */
	public boolean mSurfaceReady = false;
	/** Width of mBitmap */
	public int mBitmapWidth = -1;
	/** Height of mBitmap */
	public int mBitmapHeight = -1;
	/** Whether a new frame is ready to be drawn. Guarded by mDrawLock. */
	public Boolean isReady = false;
	/** Lock for drawing and for isReady. */
	private final Object mDrawLock = new Object();

	/**
	 * Dirty area in view pixels; setDirty stores it already multiplied by density, and drawFrame
	 * both locks and clips the canvas to it.
	 */
	public Rect mDirty = null;
	public Bitmap mBitmap = null;
	/**
	 * Scale of NuboClientActivity.density set in the constructor; it applies to both the frame and
	 * the watermark, so both are built at remote pixel size and enlarged on screen.
	 */
	public Matrix mMatrix = null;

	/**
	 * mProcessId and mWndId go with each forwarded touch and back-key event; mNuboWndId is only
	 * stored and returned here.
	 */
	public int mNuboWndId = -1;
	public int mWndId = -1;
	public int mProcessId = -1;

	/**
	 * Must be a NuboClientActivity, because the key, touch and back handlers cast it to one.
	 */
	public KeyEventListener mITouchKeyEventListener = null;
	
	public int mInputType = InputType.TYPE_CLASS_TEXT;
	/**
	 * The default carries IME_FLAG_NO_FULLSCREEN, so fullscreenInput stays false until setupInput
	 * supplies options without that flag.
	 */
	public int mImeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
	public String mHint = null;
	public String mActionLabel = null;
	
	/**
	 * Set by onCreateInputConnection; when true, onKeyPreIme keeps the EditText content instead of
	 * clearing it before each key.
	 */
	public boolean fullscreenInput = false;
	// an edittext used for obtaining the editor content via IME
	public final EditText mKbEditText;
	
	public final NuboClientActivity activity;
	public boolean drawShade = false;
	
	/**
	 * Selection requested for the EditText; it is applied when the next input connection is
	 * created and by updateSelection.
	 */
	public int mSelStart = 0;
	public int mSelEnd = 0;
	/**
	 * When true, updateSelection ignores remote selection changes; each touch resets it to false.
	 */
	public boolean mSuppressSelection = false;
	
	public boolean mShouldShow = false;
	public String mPendingInputSetup = null;
	// The IME's composing text, kept by PanelInputConnection while keyboardShown (composing) is set.
	public boolean keyboardShown = false;
	public String pendingText = null;
	
	public PanelInputConnection inputConnection = null;
	
	/**
	 * Cached watermark image, rebuilt by drawFrame when it is missing or its width differs from
	 * the frame's width.
	 */
	public Bitmap watermarkBitmap;
	
	public final InputMethodManager inputMethodManager;
	
	/**
	 * Constructor.
	 * @param context is a reference to the NuboClientActivity.
	 * @param flags are the drawing flags:<table>
	 * <tr><td>Decimal</td><td>Binary</td><td>Flag</td><td>Description</td></tr>
	 * <tr><td>2</td><td>02</td><td>DRAW_SHADE</td><td>Draw a shade below the bitmap</td></tr>
	 * </table>
	 */
	public TextureViewPanel(Context context, int flags)
	{
		super(context);
		new String();
		activity = (NuboClientActivity) context;
		setSurfaceTextureListener(this);
		setOnTouchListener(this);
		setOnKeyListener(this);
		// Only the bit with value 2 (DRAW_SHADE) is checked; other bits are ignored.
		if((flags & 2) != 0)
			drawShade = true;
		
		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Example: density 2.0 maps a 540x960 frame onto 1080x1920 view pixels.
		mMatrix = new Matrix();
		mMatrix.setScale(NuboClientActivity.density, NuboClientActivity.density);

		// The hidden EditText is created once and stored on the activity, so later panels reuse
		// the same instance and its text.
		if(activity == null || activity.editText == null) {
			mKbEditText = new InputEditText(activity);
			mKbEditText.setText("", TextView.BufferType.EDITABLE);
			mKbEditText.getText().clear();
			activity.editText = mKbEditText;
		} else
			mKbEditText = activity.editText;
	}
	
	@Override
	public final void recycleBitmap()
	{
		// Frees the frame pixels and clears the ready flag, so drawFrame paints nothing until a
		// new frame is marked ready.
		if(mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		synchronized(mDrawLock) {
			isReady = false;
		}
	}

	@Override
	public final void drawFrame()
	{
		// isReady is the pending-frame flag, guarded by mDrawLock, so a frame is consumed and drawn in
		// one critical section.
		synchronized(mDrawLock) {
			// Polls every 50 ms, up to 20 times, then drops this frame and returns with isReady
			// still set.
			int attempts = 0; //for one second
			while(!mSurfaceReady) {
				try { mDrawLock.wait(50); } catch(InterruptedException e) { e.printStackTrace(); }
				if(++attempts >= 20) {
					Log.d("TextureViewPanel", "logEB: ERROR NOT DRAWING "+this);
					return;
				}
			}
			// With no pending frame the call does nothing, so repeated drawFrame calls without
			// setIsReady(true) do not repaint.
			if(isReady) {
				isReady = false;
				Canvas canvas = null;
				try
				{
					// lockCanvas may return null when the surface cannot be locked; the finally
					// block then skips unlockCanvasAndPost.
					canvas = lockCanvas(mDirty);
					if(canvas == null)
						return;
					canvas.clipRect(mDirty);
					// Clears the dirty area to fully transparent first, so pixels the bitmap does
					// not cover do not keep the previous frame.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// The shade is drawn only on the first painted frame, since the flag is reset
					// here; alpha 60 of 255 gives a light black tint under the bitmap.
					if(drawShade) {
						drawShade = false;
						canvas.drawARGB(60, 0, 0, 0);
					}
					
					if(mBitmap == null || mBitmap.isRecycled()) {
						Log.e("TextureViewPanel", "draw() ERROR mBitmap is null or recycled. mBitmap: "+mBitmap);
					} else
						canvas.drawBitmap(mBitmap, mMatrix, null);

					// The watermark is drawn only when a frame bitmap exists and the formatted
					// watermark text is not empty, through the same matrix so it lines up with the
					// frame.
					if(mBitmap != null && !NuboParams.getInstance().formattedWatermark.isEmpty()) {
						if((watermarkBitmap == null) || (watermarkBitmap.getWidth() != mBitmap.getWidth()))
							watermarkBitmap = createWatermark(mBitmap.getWidth(), mBitmap.getHeight());
						canvas.drawBitmap(watermarkBitmap, mMatrix, null);
					}
				}
				finally {
					// Posting in finally releases the canvas lock even when drawing throws; an
					// IllegalArgumentException from unlocking is printed and swallowed.
					if(canvas != null) try {
						unlockCanvasAndPost(canvas);
					} catch(IllegalArgumentException e) { e.printStackTrace(); }
				}
			}
		}
	}

	@Override
	public String getActionLabel() {
		return mActionLabel;
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public Rect getDirty() {
		return mDirty;
	}

	public int getH() {
		return mBitmapHeight;
	}

	@Override
	public String getHint() {
		return mHint;
	}

	@Override
	public int getImeOptions() {
		return mImeOptions;
	}

	@Override
	public int getInputType() {
		return mInputType;
	}

	@Override
	public boolean getIsReady() {
		return isReady;
	}

	public int getNuboWndId() {
		return mNuboWndId;
	}

	public int getProcessId() {
		return mProcessId;
	}

	public String getTextEntered() {
		// Returns the current content of the shared hidden EditText, which the IME edits through
		// the panel's input connection.
		Editable ed = mKbEditText.getText();
		return ed != null? ed.toString(): null;
	}

	public int getW() {
		return mBitmapWidth;
	}

	public int getWndId() {
		return mWndId;
	}

	@Override
	public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Full-screen input is chosen only in landscape on a device the activity does not mark as
		// a tablet, and only if the editor options lack IME_FLAG_NO_FULLSCREEN.
		Configuration c = getResources().getConfiguration();
		// landscape editors that allow it use full-screen input
		if (c.orientation == Configuration.ORIENTATION_LANDSCAPE && !activity.isTablet && (mImeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) == 0) {
			fullscreenInput = true;
		} else {
			fullscreenInput = false;
		}
		// set editor attributes
		synchronized (mKbEditText) {
			// Editor state is copied under the EditText lock that setupInput also takes, so
			// content and selection cannot change halfway through.
			mKbEditText.setRawInputType(mInputType);
			mKbEditText.setImeActionLabel(mActionLabel, EditorInfo.IME_ACTION_UNSPECIFIED);
			mKbEditText.setHint(mHint);
			mKbEditText.setImeOptions(mImeOptions);
			try {
				// A selection from setupInput may lie beyond the text length; setSelection then
				// throws and the error is only logged.
				mKbEditText.setSelection(mSelStart, mSelEnd);
			} catch (Exception e) {
				Log.v("TextureViewPanel", "Err="+e);
			}
			// set editorInfo for initialization
			outAttrs.inputType = mInputType;
			outAttrs.imeOptions = mImeOptions;
			outAttrs.hintText = mHint;
			outAttrs.actionLabel = mActionLabel;
			// notify the main activity to handle with software keyboards
			if (mITouchKeyEventListener != null)
				mITouchKeyEventListener.handleKeyBoardLayout(this);
			// The wrapped connection is kept so onKeyPreIme can send key events through it.
			inputConnection = new PanelInputConnection(this, mKbEditText.onCreateInputConnection(outAttrs));
			return inputConnection;
		}
	}
	
	@Override
	public final boolean onKey(View aView, int keyCode, KeyEvent evt) 
	{
		// Every key is consumed here; only the back key is forwarded, with this panel's process
		// and window ids.
		if (mITouchKeyEventListener != null)
		{
			if(keyCode == KeyEvent.KEYCODE_BACK)
				((NuboClientActivity)mITouchKeyEventListener).handleKeyEvent(mProcessId, mWndId, evt);
			return true;
		}
		return true;
	}
	
	@Override
	public final boolean onKeyPreIme(int keyCode, KeyEvent evt) {
		// Volume keys are consumed and move the stream volume one step down or up; if the activity
		// has no audio manager they fall through to the handling below.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audioManager = activity.audioManager;
			if(audioManager != null) {
				audioManager.adjustStreamVolume(-1);
				return true;
			}
		}

		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager audioManager = activity.audioManager;
			if(audioManager != null) {
				audioManager.adjustStreamVolume(1);
				return true;
			}
		}
		
		if (mITouchKeyEventListener == null) {
			Log.e("TextureViewPanel", "Panel::onKey. mITouchKeyEventListener is null");
			return super.onKeyPreIme(keyCode, evt);
		}
		
		// Back is forwarded only on release and only while the activity reports the soft keyboard
		// shown. It then restarts the session timeout, marks the keyboard hidden, and sends the
		// event with the soft-input process id and 999999 as window id.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean keyboardUp = ((NuboClientActivity)mITouchKeyEventListener).softInputShown;
			Log.i("TextureViewPanel", "Panel::onKeyPreIme: " + keyCode + ", action: " + evt.getAction() + ", keyboardUp: "+ keyboardUp);
			if(keyboardUp && evt.getAction() == KeyEvent.ACTION_UP) {
				final NuboClientActivity act = (NuboClientActivity)mITouchKeyEventListener;
				act.restartSessionTimeout();
				act.softInputShown = false;
				act.handleKeyEvent(act.softInputProcessId, 999999, evt);
			}
		} else {
			if (!fullscreenInput) {
				// clear the cache to avoid keystroke is doubled
				mKbEditText.setText("");
			}
			// Other keys go through the wrapped connection, which exists only after
			// onCreateInputConnection has run.
			if (inputConnection != null) {
				inputConnection.sendKeyEvent(evt);
			}
		}
		// Apart from consumed volume keys, each event still continues to the normal pre-IME
		// handling.
		return super.onKeyPreIme(keyCode, evt);
	}
	
	@Override
	public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.d("TextureViewPanel", "onSurfaceTextureAvailable. surface="+surface+", width: "+width+", height: "+height);
		// Sets the flag that drawFrame polls before it paints.
		synchronized(this) {
			mSurfaceReady = true;
			notifyAll();
		}
	}
	
	@Override
	public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}
	
	@Override
	public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d("TextureViewPanel", "onSurfaceTextureDestroyed. surface="+surface);
		synchronized(this) {
			mSurfaceReady = false;
			synchronized(NuboClientActivity.windowGoneLock) {
				NuboClientActivity.windowGoneLock.notifyAll();
			}
			// Returning false leaves the SurfaceTexture unreleased by the framework. Waiters on
			// windowGoneLock are woken so they do not block on a surface that is gone.
			return false;
		}
	}
	
	@Override
	public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	@Override
	public final boolean onTouch(View aView, MotionEvent evt) {
		// Clearing the flag lets updateSelection apply the next remote selection.
		mSuppressSelection = false; // allow selection

		if (mITouchKeyEventListener != null)
			((NuboClientActivity)mITouchKeyEventListener).handleTouchEvent(mProcessId, mWndId, evt);
		else
			Log.e("TextureViewPanel", "Panel::onTouch. mITouchKeyEventListener is null");
		return true;
	}

	@Override
	public final boolean checkInputConnectionProxy(View view) {
		// Returning true lets the input method manager accept another view, such as the hidden
		// EditText, as proxy for this panel's input connection.
		return true;
	}
	
	@Override
	public void setBitmap(Bitmap b)
	{
		mBitmap = b;
		// Width and height are updated only for a non-null bitmap; setBitmap(null) keeps the
		// previous dimensions.
		if(mBitmap != null) {
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
		}
	}
	
	@Override
	public void setDirty(Rect r)
	{
		synchronized(this) {
			// Converts remote coordinates to view pixels, and the casts truncate: with density
			// 1.5, left 3 becomes 4 (from 4.5) and right 11 becomes 16 (from 16.5).
			mDirty = new Rect((int)(r.left*NuboClientActivity.density), (int)(r.top*NuboClientActivity.density), (int)(r.right*NuboClientActivity.density), (int)(r.bottom*NuboClientActivity.density));
		}
	}
	
	@Override
	public void setITouchKeyEvent(KeyEventListener displayActivity) {
		mITouchKeyEventListener = displayActivity;
	}
	
	@Override
	public void setIsReady(boolean b)
	{
		// Takes the lock drawFrame holds, so a frame cannot be marked ready while drawFrame is
		// checking and clearing the flag.
		synchronized(mDrawLock) {
			isReady = b;
		}
	}

	@Override
	public void setNuboWndId(int src) {
		mNuboWndId = src;
	}

	@Override
	public void setProcessId(int pid) {
		mProcessId = pid;
	}
	
	@Override
	public void setWndId(int wid) {
		mWndId = wid;
	}
	
	@Override
	public final void setupInput(String content, int inputType, int imeOptions, String hint, String actionLabel, int selStart, int selEnd)
	{
		// Options are only stored; they reach the IME when the next input connection is created.
		mInputType = inputType;
		mImeOptions = imeOptions;
		mHint = hint;
		mActionLabel = actionLabel;
		synchronized (mKbEditText) {
			// Content and selection are written under the EditText lock; the selection itself is
			// applied later, not here.
			mKbEditText.setText(content, TextView.BufferType.EDITABLE);
			mSelStart = selStart;
			mSelEnd = selEnd;
		}
	}
	
	public String getExtractedText() {
		return null;
	}
	
	@Override
	public final void updateSelection(int selStart, int selEnd)
	{
		int oldSelS = mKbEditText.getSelectionStart();
		int oldSelE = mKbEditText.getSelectionEnd();
		// While suppression is set, remote selection updates are dropped until the next touch
		// clears it.
		if (mSuppressSelection)
		{
			return;
		}
		
		// Nothing happens when the EditText already has this selection, which avoids redundant IME
		// updates.
		if(oldSelS != selStart || oldSelE != selEnd)
		{
			mSelStart = selStart;
			mSelEnd = selEnd;
			
			try
			{
				// A one-byte command is sent with the soft-input process id, only when that id is
				// non-zero and the activity has a connection.
				if(activity.softInputProcessId != 0 && activity.connection != null && activity.softInputProcessId != 0)
					activity.connection.sendCmd((byte) 54, activity.softInputProcessId);
				
				// Composing text is cleared before the selection moves; the composing span is read
				// afterwards.
				mKbEditText.clearComposingText();
				mKbEditText.setSelection(mSelStart, mSelEnd);

				// Both bounds stay -1 unless a composing span is found, and
				// getComposingSpanStart/End also return -1 when no span remains.
				int candidatesStart = -1;
				int candidatesEnd = -1;

				if (mKbEditText.getText() instanceof Spannable) {
					final Spannable text = mKbEditText.getText();
					candidatesStart = BaseInputConnection.getComposingSpanStart(text);
					candidatesEnd = BaseInputConnection.getComposingSpanEnd(text);
				}
				// force to update selection
				inputMethodManager.updateSelection(mKbEditText, mSelStart, mSelEnd, candidatesStart, candidatesEnd);
			}
			catch(Exception err)
			{
				Log.v("TextureViewPanel", "err="+err);
			}
		}
	}
	
	public final Bitmap createWatermark(int w, int h) {
		// Renders the watermark layout off-screen into a w by h ARGB bitmap. Children whose width
		// is MATCH_PARENT get width w, because the inflated view has no parent to resolve it. The
		// view is then measured, laid out at its measured size and drawn, so anything beyond w by
		// h is cut off.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.watermark, null);
		ViewGroup parent = (ViewGroup) view;
		
		for(int i = 0; i < parent.getChildCount(); i++){
		    ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
		    if(params.width == ViewGroup.LayoutParams.MATCH_PARENT){
		        params.width = w;
		        parent.getChildAt(i).setLayoutParams(params);
		    }
		}
		
		TextView wmTextView = (TextView) parent.findViewById(R.id.watermarkText);
		wmTextView.setText(NuboParams.getInstance().formattedWatermark);
		
		view.setMinimumWidth(w);
		view.setMinimumHeight(h);
		
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(canvas);
		
		return bmp;
	}
}
