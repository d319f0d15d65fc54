package com.elvivo.nxd_app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.newssynergy.wearecentralpa.R;

import java.text.DateFormat;
import java.util.Date;

import ads.injector.nativead.NativeAdHolder;

/**
 * The native ad template (layout nativo_ad_template); the SDK attaches each placed ad view to it
 * before binding the ad.
 */
public final class NativoAdTemplate implements NativeAdHolder {

  private View view;

  @Override
  public View getView() {
    return view;
  }

  @Override
  public void attachView(View v) {
    this.view = v;
  }

  @Override
  public String formatDate(Date dateTime) {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateTime);
  }

  @Override
  public void setChoicesVisible(boolean visible) {
    getChoicesView().setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public TextView getTitleView() {
    return view.findViewById(R.id.nativo_title);
  }

  @Override
  public TextView getBodyView() {
    return view.findViewById(R.id.nativo_body);
  }

  @Override
  public TextView getSponsorView() {
    return view.findViewById(R.id.nativo_sponsor);
  }

  @Override
  public ImageView getIconView() {
    return view.findViewById(R.id.nativo_icon);
  }

  @Override
  public TextView getCtaView() {
    return view.findViewById(R.id.nativo_cta);
  }

  @Override
  public ImageView getImageView() {
    return view.findViewById(R.id.nativo_image);
  }

  @Override
  public ImageView getChoicesView() {
    return view.findViewById(R.id.nativo_choices);
  }
}
