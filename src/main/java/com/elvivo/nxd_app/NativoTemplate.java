/*
 * Looks up the shared ad views by id in the view given to attachView, so every getter requires
 * attachView to have run first; before that, view is null and the lookups throw. The lookups are
 * not cached and run on each call, so they follow whatever view was attached last. formatDate uses
 * the default locale's medium date style.
 */
package com.elvivo.nxd_app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.newssynergy.wearecentralpa.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The views that the native and video ad templates share; the SDK attaches each placed ad view
 * before binding the ad.
 */
abstract class NativoTemplate {

  protected View view;

  public View getView() {
    return view;
  }

  /**
   * A later call replaces the view, and every getter then searches the new one.
   */
  public void attachView(View v) {
    this.view = v;
  }

  public String formatDate(Date dateTime) {
    // A null date is not handled here; the date is passed straight to DateFormat.
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateTime);
  }

  public TextView getTitleView() {
    return view.findViewById(R.id.nativo_title);
  }

  public TextView getBodyView() {
    return view.findViewById(R.id.nativo_body);
  }

  public TextView getSponsorView() {
    return view.findViewById(R.id.nativo_sponsor);
  }

  public ImageView getIconView() {
    return view.findViewById(R.id.nativo_icon);
  }

  public TextView getCtaView() {
    return view.findViewById(R.id.nativo_cta);
  }

  public ImageView getImageView() {
    return view.findViewById(R.id.nativo_image);
  }

  public ImageView getChoicesView() {
    return view.findViewById(R.id.nativo_choices);
  }
}
