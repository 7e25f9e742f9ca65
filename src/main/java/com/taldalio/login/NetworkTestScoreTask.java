/*
 * Turns the download, upload and latency figures held on holder.test into a score from 0 to 100
 * and shows a rating label for it. Each figure falls into a tier scored 0, 30, 70 or 100. The
 * tiers are weighted and summed with integer arithmetic, and the total picks one of four rating
 * strings. Because it changes views, it has to run on the UI thread.
 */
package com.taldalio.login;

import android.view.View;

import com.taldalio.util.Log;

import app.flow.NetworkTestThread;

/**
 * 
 * Report inherent connection rating.
 * 
 */
public final class NetworkTestScoreTask implements Runnable {
	/**
	 * Its test object supplies both the measurements and the views being updated.
	 */
	public final NetworkTestThread holder;

	public NetworkTestScoreTask(NetworkTestThread networkTestThread) {
		holder = networkTestThread;
	}

	@Override
	public final void run() {
		holder.test.overallRatingTitleText.setVisibility(View.VISIBLE);
		holder.test.overallRatingText.setVisibility(View.VISIBLE);

		// The three weights sum to 100, so with all tiers at 100 the weighted total is exactly
		// 100.
		final int MAX_SCORE_DOWNLOAD = 50, MAX_SCORE_UPLOAD = 30, MAX_SCORE_LATENCY = 20;
		final int DOWNLOAD_KB_NOT_BEARABLE = 1024, DOWNLOAD_KB_LOW = 4048, DOWNLOAD_KB_EXCELLENT = 10000;
		// 512 (not bearable), 1024 (low), and 3000 (excellent)
		final int UPLOAD_KB_NOT_BEARABLE = 512, UPLOAD_KB_LOW = 1024, UPLOAD_KB_EXCELLENT = 3000;
		// Latency thresholds run downward because lower is better, and they are compared with
		// less-than. Exactly 100 ms therefore scores 70, not 100.
		final int LATENCY_MS_NOT_BEARABLE = 200, LATENCY_MS_LOW = 150, LATENCY_MS_EXCELLENT = 100;
		int downloadScore = 0, uploadScore = 0, latencyScore = 0;

		// downloadKbps is compared against the download thresholds; each tier scores 100, 70 or
		// 30, and 1024 KB or less scores 0.
		if (holder.test.downloadKbps > DOWNLOAD_KB_EXCELLENT) {
			downloadScore = 100;
		} else if (holder.test.downloadKbps > DOWNLOAD_KB_LOW) {
			downloadScore = 70;
		} else if (holder.test.downloadKbps > DOWNLOAD_KB_NOT_BEARABLE) {
			downloadScore = 30;
		}
		Log.i("nubo.NetworkTest", "downloadScore: " + downloadScore);

		// uploadKbps is compared against the upload thresholds, so the upload score follows
		// that field.
		if (holder.test.uploadKbps > UPLOAD_KB_EXCELLENT) {
			uploadScore = 100;
		} else if (holder.test.uploadKbps > UPLOAD_KB_LOW) {
			uploadScore = 70;
		} else if (holder.test.uploadKbps > UPLOAD_KB_NOT_BEARABLE) {
			uploadScore = 30;
		}
		Log.i("nubo.NetworkTest", "uploadScore: " + uploadScore);

		int score = 0;
		// Latency counts only when a gateway was measured. Otherwise the 60/40 split below
		// applies.
		if (holder.test.hasGateway) {
			if (holder.test.latencyMs < LATENCY_MS_EXCELLENT) {
				latencyScore = 100;
			} else if (holder.test.latencyMs < LATENCY_MS_LOW) {
				latencyScore = 70;
			} else if (holder.test.latencyMs < LATENCY_MS_NOT_BEARABLE) {
				latencyScore = 30;
			}
			Log.i("nubo.NetworkTest", "latencyScore: " + latencyScore);

			// Integer division truncates each term. With download 5000 KB, upload 2000 and latency
			// 120 ms, every tier is 70: 14 + 35 + 21 = 70, which is rated fair.
			score = latencyScore * MAX_SCORE_LATENCY / 100 + downloadScore * MAX_SCORE_DOWNLOAD / 100 + uploadScore
					* MAX_SCORE_UPLOAD / 100;
		} else {
			// without a latency result, download and upload carry all the weight
			score = downloadScore * 60 / 100 + uploadScore
					* 40 / 100;
		}
		Log.i("nubo.NetworkTest", "score: " + score);

		// The comparisons are strict, so a score of exactly 90 is rated good and exactly 70 is
		// rated fair.
		if (score > 90) {
			holder.test.overallRatingText.setText(holder.test.getResources().getString(R.string.network_test_excellent));
			holder.test.overallRatingText.setTextColor(holder.test.getResources().getColor(R.color.testExcellent));
		} else if (score > 70) {
			holder.test.overallRatingText.setText(holder.test.getResources().getString(R.string.network_test_good));
		} else if (score > 50) {
			holder.test.overallRatingText.setText(holder.test.getResources().getString(R.string.network_test_fair));
		} else {
			// 50 or less
			holder.test.overallRatingText.setText(holder.test.getResources().getString(R.string.network_test_poor));
		}
	}
}
