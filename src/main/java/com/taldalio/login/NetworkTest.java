/*
 * Activity for a network test screen. It binds the result views, gives the run button to
 * NetworkTestClickListener2, and resolves the management and gateway addresses from NuboParams.
 * When there is no gateway, the management URL takes its place. onPause clears the result texts,
 * hides the result views and resets the speed gauge, so the screen returns to its initial look.
 */
package com.taldalio.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;
import com.taldalio.util.NuboAppCompatActivity;
import com.taldalio.util.speedtest.FreshDownloadView;

import app.flow.NetworkTestThread;

public class NetworkTest extends NuboAppCompatActivity {

	public FreshDownloadView speedView;
	public TextView downloadText;
	public TextView uploadText;
	public TextView testStatusText;
	public TextView overallRatingText;
	public TextView overallRatingTitleText;
	public Button runTestsButton;
	public LinearLayout bandwidthLayout;

	public TextView latencyText;


	public NetworkTestThread speedTester;

	public int state;
	public int latencyMs;
	public int downloadKbps;
	public int uploadKbps;

	public final NetworkTestClickListener2 runTestsClickListener = new NetworkTestClickListener2(this);

	public boolean hasGateway;
	public String gatewayUrl;
	public String managementUrl;
	public boolean testRunning;
	
	public final static int DEFAULT_STATE = 0;

	/**
	 * Sets the starting values before onCreate runs: state 1, zero measurements, empty addresses,
	 * no test running, and a gateway assumed present until onCreate finds none.
	 */
	public NetworkTest()
	{
		this.state = 1;
		this.latencyMs = 0;
		this.downloadKbps = 0;
		this.uploadKbps = 0;
		this.managementUrl = "";
		this.gatewayUrl = "";
		this.testRunning = false;
		this.hasGateway = true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_test);
		ActionBar actionBar = getSupportActionBar();

		// Enable the Up button
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);


		this.runTestsButton = (findViewById(R.id.runTests));
		this.runTestsButton.setOnClickListener(this.runTestsClickListener);

		this.testStatusText = (findViewById(R.id.testStatusTV));
		this.downloadText = (findViewById(R.id.downloadTV));
		this.uploadText = (findViewById(R.id.uploadTV));
		this.speedView = (findViewById(R.id.pitt));
		bandwidthLayout = (findViewById(R.id.bandwidthLayout));
		this.latencyText = (findViewById(R.id.latencyTV));
		this.overallRatingText = (findViewById(R.id.overallRatingTV));
		this.overallRatingTitleText = (findViewById(R.id.overallRatingTitleTV));

		this.managementUrl = NuboParams.getInstance().getMgmtUrl();

		Log.d("nubo.NetworkTest", "mgmt url: " + this.managementUrl);

		this.gatewayUrl = NuboParams.getInstance().getGatewayIp();
		Log.d("nubo.NetworkTest", "gw url: " + this.gatewayUrl);
		// TextUtils.isEmpty treats null and "" alike, so either one leads to the fallback branch.
		if (!TextUtils.isEmpty(this.gatewayUrl)) {
			int index = this.gatewayUrl.indexOf("://");
			if ((index != -1) && (this.gatewayUrl.length() > 3))
				this.gatewayUrl = this.gatewayUrl.substring(index + 3, this.gatewayUrl.length());
		}
		else {
			// With no gateway, hasGateway is cleared and the management URL is used instead.
			this.hasGateway = false;
			this.gatewayUrl = this.managementUrl;
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem mItem) {

		int id = mItem.getItemId();

		switch (id) {
			case android.R.id.home:
				// The Up arrow acts like the back key and closes this screen.
				super.onBackPressed();
				return true;
			default:

				return super.onOptionsItemSelected(mItem);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		
		// Cancel all test results and switch to initial screen

		bandwidthLayout.setVisibility(View.GONE);
		this.speedView.setVisibility(View.GONE);
		this.downloadText.setText("");
		this.uploadText.setText("");
		this.latencyText.setText("");
		// The status and rating texts are made INVISIBLE rather than GONE, so they keep their
		// space, while the bandwidth layout and the gauge are removed from the layout.
		this.testStatusText.setVisibility(View.INVISIBLE);
		this.overallRatingText.setVisibility(View.INVISIBLE);
		this.overallRatingTitleText.setVisibility(View.INVISIBLE);

		if (this.speedView != null)
			this.speedView.reset();
		// state is set to 8 on every pause, whatever value it held before.
		this.state = 8;
		if (this.speedTester != null)
			this.testRunning = true;
	}
}
