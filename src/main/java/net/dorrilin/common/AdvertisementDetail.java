/*
 * Shows one advertisement passed in through intent extras: its sponsor name and image, title,
 * content and a large image. Opening the screen records a TAP event. The button records a
 * CONVERSION event and then opens the ad's link in CustomLink.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dorrilin.common.model.Advertisement;

public class AdvertisementDetail extends PLActivity {

    /**
     * Stays 0 when the extras omit the ID or are missing.
     */
    private int adId;
    private String content;
    private String title;
    private String imageUrl;
    private String thumbnailImageUrl;
    private String sponsorName;
    private String sponsorImageUrl;
    private String sponsorThumbnailImageUrl;
    private String link;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advertisement_detail);

        Bundle extras = getIntent().getExtras();
        // Without extras every field stays null, but the screen still shows and the tap is still
        // tracked.
        if (null != extras) {
            adId = extras.getInt("adID", 0);
            content = extras.getString("adContent");
            title = extras.getString("adTitle");
            imageUrl = extras.getString("adImageUrl");
            thumbnailImageUrl = extras.getString("adThumbnailImageUrl");
            sponsorName = extras.getString("adSponsorName");
            sponsorImageUrl = extras.getString("adSponsorImageUrl");
            sponsorThumbnailImageUrl = extras.getString("adSponsorThumbnailImageUrl");
            link = extras.getString("adLink");
        }

        Api.AdvertisementTrackEvent(Advertisement.Event.TAP, adId);

        ((TextView) findViewById(R.id.advertisement_sponsor_name)).setText(sponsorName);

        // Content:
        ((TextView) findViewById(R.id.advertisement_title)).setText(title);
        ((TextView) findViewById(R.id.advertisement_content)).setText(content);
        findViewById(R.id.advertisement_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, adId);
                Intent intent = new Intent(AdvertisementDetail.this, CustomLink.class);
                intent.putExtra("url", link);
                // Passes this activity's title, not the ad's title.
                intent.putExtra("title", getTitle());
                startActivity(intent);
            }
        });

        ImageView image = (ImageView) findViewById(R.id.advertisement_image);
        // The image fills the screen width minus padding on both sides, with height three quarters
        // of the width. On a 1080 px screen with 16 px padding that gives width 1048 and height
        // 786.
        int imageWidth = (int) Math.floor(PLUtil.getScreenSize().x - getResources().getDimension(R.dimen.padding) * 2.0);
        int imageHeight = (int) Math.ceil(imageWidth * 0.75);

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
        image.setLayoutParams(layoutParams);

        PLLog.debug("Width: " + imageWidth + "; Height: " + imageHeight);

        // The main image is requested at the exact size computed above.
        PLBitmapLoader.getLoader(imageUrl, imageWidth, imageHeight).intoImageView(image).load();

        PLBitmapLoader.getLoader(sponsorImageUrl, -1, -1).intoImageView((ImageView) findViewById(R.id.advertisement_sponsor_image)).load();
    }
}
