/*
 * Shows remote window frames in a plain View painted through onDraw, and relays touch and key
 * input to the hosting NuboClientActivity. The producer sets the bitmap and frameReady, and the
 * view then draws once per ready frame. Each onDraw call, whether it drew or not, notifies
 * NuboClientActivity.renderLock to wake one waiting renderer. Soft-keyboard input uses a private
 * TextView: setupInput keeps only the editor options, and onCreateInputConnection applies them and
 * returns the TextView's own connection.
 */
package panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public class ViewPanel extends View implements ContentView, View.OnTouchListener, View.OnKeyListener
{
	public Bitmap bitmap = null;
	public Paint paint = null;
	/**
	 * Identity after construction, so the bitmap is drawn pixel for pixel unless something alters
	 * it.
	 */
	public Matrix matrix = null;
	
	/**
	 * Pending-frame flag, set through setIsReady and reset by onDraw and recycleBitmap.
	 */
	public boolean frameReady = false;

	public Rect dirty = null;
	
	public final TextView textView;

	/**
	 * When true, onDraw still paints the view background for a ready frame that has no bitmap.
	 */
	public boolean softKeyboardOn = false;
	public int inputType = InputType.TYPE_CLASS_TEXT;
	public int imeOptions = EditorInfo.IME_NULL;
	

	public String hint = null;
	public String actionLabel = null;

	public int nuboWndId = -1;
	public int wndId = -1;
	public int processId = -1;

	/**
	 * Must be a NuboClientActivity, because the key and touch handlers cast it to one.
	 */
	public KeyEventListener touchKeyListener = null;
	
	/**
	 * The default constructor.
	 */
	public ViewPanel(Context context)
	{
		super(context);
		textView = new TextView(context);
		setOnTouchListener(this);
		setOnKeyListener(this);
		paint = new Paint();
		paint.setHinting(Paint.HINTING_ON);
		paint.setDither(false);
		paint.setAntiAlias(true);
		// The colour is transparent, so drawPaint with this paint leaves the canvas visually
		// unchanged.
		paint.setColor(Color.TRANSPARENT);
		matrix = new Matrix();
	}
	
	@Override
	public final void recycleBitmap()
	{
		if(bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		// Clearing the flag makes onDraw skip drawing until a new frame is marked ready.
		frameReady = false;
	}

	public final void drawBackground(Canvas canvas)
	{
		// Draws only what View.onDraw draws, without the frame bitmap.
		super.onDraw(canvas);
	}

	@Override
	public String getActionLabel() {
		return actionLabel;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Rect getDirty() {
		return dirty;
	}

	@Override
	public String getHint() {
		return hint;
	}

	@Override
	public int getImeOptions() {
		return imeOptions;
	}

	@Override
	public int getInputType() {
		return inputType;
	}

	@Override
	public boolean getIsReady() {
		return frameReady;
	}

	public int getNuboWndId() {
		return nuboWndId;
	}

	public int getProcessId() {
		return processId;
	}

	public String getTextEntered() {
		CharSequence text = textView.getText();
		return text != null? text.toString(): null;
	}

	public int getWndId() {
		return wndId;
	}

	@Override
	public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		textView.setRawInputType(inputType);
		textView.setImeActionLabel(actionLabel, EditorInfo.IME_ACTION_UNSPECIFIED);
		textView.setHint(hint);

		outAttrs.inputType = inputType;
		outAttrs.imeOptions = imeOptions;
		outAttrs.actionLabel = actionLabel;
		outAttrs.hintText = hint;

		return textView.onCreateInputConnection(outAttrs);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// With no pending frame nothing is drawn, but the waiting renderer is still woken so it
		// does not stall.
		if(!frameReady)
		{
			synchronized(NuboClientActivity.renderLock)
			{
				NuboClientActivity.renderLock.notify();
			}
			return;
		}

		if(frameReady)
		{
			// The flag is consumed before drawing, so one setIsReady(true) yields one painted
			// frame.
			frameReady = false;
			try
			{
				if(bitmap != null)
				{
					super.onDraw(canvas);
					canvas.drawPaint(paint);
					canvas.drawBitmap(bitmap, matrix, null);
				}
				else
				{
					if(softKeyboardOn)
						super.onDraw(canvas);
				}
			}
			catch(Exception e)
			{
				Log.e("nubo.VPanel", "VPanel::onDraw. ", e);
				e.printStackTrace();
			}
			finally
			{
				// Notifying in finally wakes the renderer even when drawing threw; notify wakes a
				// single waiter.
				synchronized(NuboClientActivity.renderLock)
				{
					NuboClientActivity.renderLock.notify();
				}
			}
		}
	}
	
	@Override
	public final boolean onKey(View aView, int keyCode, KeyEvent evt) 
	{
		// Every key is forwarded and consumed here, not only back.
		if (touchKeyListener != null)
		{
			((NuboClientActivity)touchKeyListener).handleKeyEvent(processId, wndId, evt);
		}
		else
		{
			Log.e("nubo.VPanel", "VPanel::onKey. mITouchKeyEventListener is null");
		}

		return true;
	}
	
	@Override
	public final boolean onKeyPreIme(int keyCode, KeyEvent evt) {
		// Back is forwarded on both press and release, whatever the keyboard state, with the
		// soft-input process id and 999999 as window id.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (touchKeyListener != null) {
				final NuboClientActivity act = (NuboClientActivity)touchKeyListener;
				act.restartSessionTimeout();
				act.softInputShown = false;
				act.handleKeyEvent(act.softInputProcessId, 999999, evt);
			} else {
				Log.e("nubo.VPanel", "Panel::onKey. mITouchKeyEventListener is null");
			}
		}
		return super.onKeyPreIme(keyCode, evt);
	}
	
	@Override
	public boolean onTouch(View aView, MotionEvent evt)
	{
		if (touchKeyListener != null)
			((NuboClientActivity)touchKeyListener).handleTouchEvent(processId, wndId, evt);
		else
			Log.e("nubo.VPanel", "VPanel::onTouch. mITouchKeyEventListener is null");
		return true;
	}
	
	/**
	 * Does nothing: this panel paints from onDraw when the view system redraws it.
	 */
	@Override
	public final void drawFrame() {}
	
	@Override
	public void setBitmap(Bitmap aBitmap)
	{
		bitmap = aBitmap;
	}

	@Override
	public void setDirty(Rect dirty)
	{
		// Stored as given, without density scaling, and not read by onDraw.
		this.dirty = dirty;		
	}

	@Override
	public void setITouchKeyEvent(KeyEventListener aITouchKeyEvevnt)
	{
		touchKeyListener = aITouchKeyEvevnt;	
	}

	@Override
	public void setIsReady(boolean aIsReady)
	{
		frameReady = aIsReady;
	}

	@Override
	public void setNuboWndId(int srcWindowId) {
		nuboWndId = srcWindowId;
	}

	@Override
	public void setProcessId(int aProcessId)
	{
		processId = aProcessId;
	}

	public void setSoftKeyboardOn(boolean visible) {
		softKeyboardOn = visible;
	}
	
	@Override
	public void setWndId(int aWindowId)
	{
		wndId = aWindowId;		
	}
		
	@Override
	public final void setupInput(String content, int inType, int imeOpt, String hintText, String actionLabel, int selStart, int selEnd)
	{
		// Only editor options are kept; content and selection are ignored, so the TextView's text
		// is never replaced here.
		inputType = inType;
		imeOptions = imeOpt;
		hint = hintText;
		this.actionLabel = actionLabel;
	}
	
	/**
	 * Remote selection changes are ignored by this panel.
	 */
	@Override
	public final void updateSelection(int start, int end)
	{
	}

	public String getExtractedText() {
		return null;
	}
	
	@Override
	public final boolean checkInputConnectionProxy(View view) {
		// Returning true lets another view, such as the TextView, proxy this panel's input
		// connection.
		return true;
	}
}
