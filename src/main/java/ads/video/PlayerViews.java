/*
 * Holds the controls of the fullscreen player layout so the session can reach them without
 * repeated lookups. One of the two inflate methods builds a layout, the session installs it, and
 * bindViews walks the bound root once to fill every field; the getters then hand those fields
 * back. A single shared instance serves every session, so each bind replaces the references left
 * by the one before.
 */
package ads.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.newssynergy.wearecentralpa.R;

/**
 * Binds the views of the fullscreen video dialog. AdSession sets one of the two layouts as the
 * dialog's content, binds the dialog's decor view and then reaches the controls through the
 * getters; before the first bind every getter returns null.
 */
class PlayerViews {

    /**
     * The binder every session's dialog uses.
     */
    static final PlayerViews current = new PlayerViews();

    /**
     * Each field points into whichever root was bound last; a field is only replaced by a later
     * bind, which sets it to null when that root lacks the view.
     */
    private SeekBar seekBar;
    private TextView durationView;
    private TextView currentTimeView;
    private TextView authorView;
    private TextView titleView;
    private TextView previewTextView;
    private View ctaView;
    private View shareView;
    private View overlayView;
    private View controlsView;
    private View closeButton;
    private ProgressBar progressBar;
    private TextureView textureView;
    private ImageButton playButton;

    /**
     * The portrait layout, inflated anew for each call.
     */
    View getPortraitLayout(Context context) {
        // With a null parent the returned root is attached to nothing, and the caller installs it
        // as the dialog content.
        return LayoutInflater.from(context).inflate(R.layout.player_views_portrait, null);
    }

    /**
     * The landscape layout, inflated anew for each call.
     */
    View getLandscapeLayout(Context context) {
        // bindViews looks up the same ids in either layout, so a control missing from one
        // orientation reads as null after binding it.
        return LayoutInflater.from(context).inflate(R.layout.player_views_landscape, null);
    }

    /**
     * Finds the views under root; a view the layout lacks leaves its getter null.
     */
    void bindViews(View root) {
        // findViewById searches root and all its descendants, so passing the decor view reaches
        // views anywhere in the dialog content; every field is overwritten on each call.
        seekBar = root.findViewById(R.id.player_views_seek_bar);
        durationView = root.findViewById(R.id.player_views_duration);
        currentTimeView = root.findViewById(R.id.player_views_current_time);
        authorView = root.findViewById(R.id.player_views_author);
        titleView = root.findViewById(R.id.player_views_title);
        previewTextView = root.findViewById(R.id.player_views_preview_text);
        ctaView = root.findViewById(R.id.player_views_cta);
        shareView = root.findViewById(R.id.player_views_share);
        overlayView = root.findViewById(R.id.player_views_overlay);
        controlsView = root.findViewById(R.id.player_views_controls);
        closeButton = root.findViewById(R.id.player_views_close);
        progressBar = root.findViewById(R.id.player_views_progress);
        textureView = root.findViewById(R.id.player_views_texture);
        playButton = root.findViewById(R.id.player_views_play);
    }

    SeekBar getSeekBar() {
        return seekBar;
    }

    TextView getDurationView() {
        return durationView;
    }

    TextView getCurrentTimeView() {
        return currentTimeView;
    }

    TextView getAuthorView() {
        return authorView;
    }

    /**
     * The title sits in a RelativeLayout beside the author and above the preview text; AdSession
     * moves it between the two by layout rules.
     */
    TextView getTitleView() {
        return titleView;
    }

    TextView getPreviewTextView() {
        return previewTextView;
    }

    View getCtaView() {
        return ctaView;
    }

    View getShareView() {
        return shareView;
    }

    View getOverlayView() {
        return overlayView;
    }

    View getControlsView() {
        return controlsView;
    }

    View getCloseButton() {
        return closeButton;
    }

    ProgressBar getProgressBar() {
        return progressBar;
    }

    TextureView getTextureView() {
        return textureView;
    }

    ImageButton getPlayButton() {
        return playButton;
    }
}
