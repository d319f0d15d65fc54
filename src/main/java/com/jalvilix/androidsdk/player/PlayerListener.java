/*
 * Declares the callbacks a playback component reports to: position and seek updates, stream start,
 * and the start and end of chapters, ads and ad pods, with details passed as plain numbers, arrays
 * and org.json objects.
 */
package com.jalvilix.androidsdk.player;

import org.json.JSONArray;
import org.json.JSONObject;

// Interface provides a mechanism where a MediaPlayer can implement callbacks

public interface PlayerListener {

	void onPosition(double seconds, double seconds_len, double buffered, int total_block_index, int total_block_disc_index);

	void onSeek(double seconds, int content_index, int content_seg_index);

	void onStreamStarted(double current_time, JSONObject jEventInfo);

	void onAdEnded(int block_index);

	void onChapterStarted(int break_index, double seconds, double buffered);

	void onAdStarted(int event_id, double current_time, JSONObject jEventInfo);

	/**
	 * Per-ad durations arrive as a double array, and tracking data as a JSON array.
	 */
	void onAdPodStarted(int block_index, int seg_index, double start_time, double[] ad_durations, String ad_id, double current_time, JSONArray jTracking);

	void onChapterEnded(int error_code, boolean enabled);

	void onAdPodEnded(JSONArray breaks);

	void onVastAdStarted(JSONObject jAdInfo, int break_index, int break_cue_index, double start_time, double duration, String ad_id, double[] ad_durations, int seg_index, double current_time);

	/**
	 * Content and break segment values arrive as two separate double arrays.
	 */
	void onAdList(double[] content_segs, double[] break_segs);
}
