/*
 * Feeds a news wall that mixes HKBusNewsItem entries with Flurry native ads, picking one of two
 * layouts per row from the item's item_type. Normal rows get title, timestamp and icon, then
 * either HTML content or a picture, depending on whether the item's image string is empty;
 * pictures load through the application's shared Picasso instance. Ad rows keep the FlurryAdNative
 * in an AdViewHolder and register the row as the ad's tracking view. They then fill headline,
 * summary, source, branding logo and cover image or video through loadAdInView and
 * loadAdAssetInView. Counts and view types read the list passed to the constructor.
 */
package com.velvovik.hkbus.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HKBusNewsItem;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsAdapter extends ArrayAdapter<HKBusNewsItem>{
	Context context;
	private ArrayList<HKBusNewsItem> items;
	Picasso picasso;

	/**
	 * Values of HKBusNewsItem.item_type, returned as is by getItemViewType; a list view expects
	 * types from 0 to VIEW_TYPE_COUNT minus one, so items must use only these two.
	 */
	public static final int VIEW_TYPE_NORMAL = 0;
	public static final int VIEW_TYPE_AD = 1;
	public static final int VIEW_TYPE_COUNT = 2;

	/**
	 * Asset names passed to FlurryAdNative.getAsset when an ad row is filled.
	 */
	public final static String AD_ASSET_HEADLINE = "headline";
	public final static String AD_ASSET_SUMMARY = "summary";
	public final static String AD_ASSET_SOURCE = "source";
	public final static String AD_ASSET_VIDEO = "videoUrl";
	public final static String AD_ASSET_SEC_HQ_IMAGE = "secHqImage";
	public final static String AD_ASSET_SEC_HQ_BRANDING_LOGO = "secHqBrandingLogo";

    public class ViewHolder {
		@Bind(R.id.icon) ImageView icon;
		@Bind(R.id.title) TextView title;
		@Bind(R.id.timestamp) TextView timestamp;
		@Bind(R.id.content) TextView content;
	    @Bind(R.id.image) ImageView image;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

	public class AdViewHolder {
		@Bind(R.id.ad_image) ImageView adImage;
		@Bind(R.id.ad_video) ViewGroup adVideo;
		@Bind(R.id.ad_title) TextView adTitle;
		@Bind(R.id.ad_summary) TextView adSummary;
		@Bind(R.id.ad_publisher) TextView publisher;
		@Bind(R.id.sponsored_image) ImageView sponsoredImage;
        FlurryAdNative adNative;

        public AdViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

	public NewsAdapter(Context context, int textViewResourceId,
			ArrayList<HKBusNewsItem> items) {
		super( context, textViewResourceId, items );
		this.context = context;
		this.items = items;

		// The application context must be a MainApplication, or this cast throws at construction.
		picasso = ((MainApplication)context.getApplicationContext()).picasso;
	}

	public View getView( int position, View convertView, ViewGroup parent ) {
		LayoutInflater inflater = LayoutInflater.from( context );
        // Because the view type comes from getItemViewType, a recycled convertView always has
        // the same layout, and its holder tag matches.
        if ( getItemViewType(position) == VIEW_TYPE_AD ) {
            // An item typed as an ad must carry a non-null ad, since it is dereferenced below.
            FlurryAdNative adNative = items.get( position ).ad;
            AdViewHolder holder;
            if ( convertView == null ) {
                convertView = inflater.inflate( R.layout.list_item_ad_card, parent, false );
                holder = new AdViewHolder( convertView );
                convertView.setTag( holder );
            } else {
                holder = (AdViewHolder) convertView.getTag();
                // detach the previously shown ad from the recycled view
                holder.adNative.removeTrackingView();
            }

            // Keeping the ad on the holder lets the next reuse of this row detach it before
            // attaching another.
            holder.adNative = adNative;
            adNative.setTrackingView( convertView );
            loadAdInView( holder, adNative );
        } else {
            ViewHolder vh;
            if ( convertView == null ) {
                convertView = inflater.inflate( R.layout.item_news_wall, parent, false );
                vh = new ViewHolder( convertView );
                convertView.setTag( vh );
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            HKBusNewsItem n = getItem( position );
            vh.title.setText( n.title );
            vh.timestamp.setText( n.timestamp );

            picasso.load( n.icon ).into( vh.icon );

            // An empty image string picks the text form: image "" shows content parsed from HTML
            // and hides the picture, while any non-empty URL hides the text and loads the picture.
            // A null image throws here.
            if ( n.image.length() == 0 ) {
                vh.content.setVisibility( TextView.VISIBLE );
                vh.image.setVisibility( ImageView.GONE );
                vh.content.setText( Html.fromHtml( n.content ) );
            } else {
                vh.content.setVisibility( TextView.GONE );
                vh.image.setVisibility( ImageView.VISIBLE );
                picasso.load( n.image ).into( vh.image );
            }
            vh.content.setText( Html.fromHtml( n.content ) );
        }

        return convertView;
	}

    public int getCount() {
        return this.items.size();
    }

    /**
     * Row ids are positions, so they shift whenever the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

	@Override
	public int getViewTypeCount(){
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int	getItemViewType(int position){
		return this.items.get( position ).item_type;
	}

    /**
     * Fills the ad row in order: headline, summary and source, then the branding logo, then video
     * or cover. Any exception, such as one from a null logo or cover asset, is caught and printed,
     * which leaves the views after the failing step unfilled.
     */
    public void loadAdInView( AdViewHolder viewHolder, FlurryAdNative adNative ) {
        try {
            // Load the body text into the given basic ad view
            loadAdAssetInView( adNative, AD_ASSET_HEADLINE, viewHolder.adTitle );
            loadAdAssetInView( adNative, AD_ASSET_SUMMARY, viewHolder.adSummary );
            loadAdAssetInView( adNative, AD_ASSET_SOURCE, viewHolder.publisher );

			FlurryAdNativeAsset adNativeAsset = adNative.getAsset(AD_ASSET_SEC_HQ_BRANDING_LOGO);
			Picasso.with(context).load(adNativeAsset.getValue()).into(viewHolder.sponsoredImage);

			// Video ads fill the adVideo container; other ads load the cover image with Picasso.
			if (adNative.isVideoAd()) {
				loadAdAssetInView(adNative, AD_ASSET_VIDEO, viewHolder.adVideo);
			} else {
				// Load the cover image into the given basic ad view
				FlurryAdNativeAsset coverAsset = adNative.getAsset(AD_ASSET_SEC_HQ_IMAGE);
				Picasso.with(context).load(coverAsset.getValue()).into(viewHolder.adImage);
			}

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * An ad without the named asset gets that view hidden instead; a recycled view hidden so is
     * shown again for an ad that has it.
     */
    private void loadAdAssetInView( FlurryAdNative adNative, String assetName, View view ) {
        FlurryAdNativeAsset adNativeAsset = adNative.getAsset(assetName);
        if ( adNativeAsset != null ) { view.setVisibility( View.VISIBLE ); adNativeAsset.loadAssetIntoView( view ); }
        else view.setVisibility( View.GONE );
    }
}
