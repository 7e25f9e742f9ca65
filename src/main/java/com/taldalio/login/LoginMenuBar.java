/*
 * Custom layout for the login screens that holds an open-menu handle and a floating bar. Each
 * constructor stores the context and then calls setupViews. setupViews inflates the handle layout
 * into this view and adds the floating bar as a child. It then starts the menu list hidden, shows
 * the about button wired to SettingsClickListener, and hides the home and recent-apps buttons.
 */
package com.taldalio.login;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.flow.HideMenuBarTask;
import app.flow.MenuBarClickListener;
import app.flow.SettingsClickListener;

public class LoginMenuBar extends RelativeLayout
{
	public Context context = null;
	public View floatingBar = null;

	public ImageButton aboutButton;

	public LinearLayout menuLayout;

	public final Handler handler = new Handler();
	public final HideMenuBarTask menuBarListener = new HideMenuBarTask(this);

	public LoginMenuBar(Context context)
	{
		super(context);
		// The context must be set before setupViews, because inflation there uses this.context.
		this.context = context;
		setupViews();
	}

	public LoginMenuBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setupViews();
	}

	public LoginMenuBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
		setupViews();
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	public final void setupViews()
	{
		// Passing this as the root attaches the handle layout directly to this view.
		final View openMenuBar = inflate(this.context, R.layout.login_open_bar, this);
		openMenuBar.findViewById(R.id.open_menu_btn).setOnClickListener(new MenuBarClickListener(this));
		
		// Inflated without a parent and then added explicitly, so it gets wrap-content params with
		// a 10-pixel left margin.
		this.floatingBar = inflate(this.context, R.layout.movingfloatingbardetails, null);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 0, 0);
		addView(this.floatingBar, params);

		this.menuLayout = (LinearLayout)this.floatingBar.findViewById(R.id.menuLL);
		// The menu list starts out GONE, taking no space until something makes it visible.
		this.menuLayout.setVisibility(GONE);

		this.aboutButton = ((ImageButton)this.floatingBar.findViewById(R.id.about_btn));
		this.aboutButton.setVisibility(VISIBLE);
		this.aboutButton.setOnClickListener(new SettingsClickListener(this));

		// These lookups search this view's whole tree, which by now contains both inflated
		// layouts.
		findViewById(R.id.button_home).setVisibility(GONE);
		findViewById(R.id.recent_apps_btn).setVisibility(GONE);
	}
}
