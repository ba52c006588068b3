/*
 * Turns a pick in the zone icon popup into a drawable resource and passes it, along with the
 * activity, to the static MainActivity.setZoneIcon. onItemSelected compares the item id with each
 * menu_item_zone id in turn and takes the drawable with the same suffix. An id that matches none
 * of them leaves the value at -1. Every item reports enabled, and dismissing the popup does
 * nothing.
 */
package com.torlalor.macroon;

import android.view.View;

public final class ZoneIconMenuListener implements MenuPopup.MenuListener {

    /**
     * The only state this listener holds; it is handed to setZoneIcon on each selection.
     */
    public final MainActivity activity;

    public ZoneIconMenuListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public boolean onItemSelected(int id, View view) {
        // -1 is passed on unchanged when no branch matches, for example for an item added to the
        // menu but not to this chain.
        int item_icon = -1;
        // Adding an icon needs a menu item, a drawable and a branch here. The first matching
        // branch wins, so a repeated id would map to the earlier drawable.
        if (id == R.id.menu_item_zone_speaker_24) {
            item_icon = R.drawable.zone_speaker_24;
        } else if (id == R.id.menu_item_zone_volume_down_24) {
            item_icon = R.drawable.zone_volume_down_24;
        } else if (id == R.id.menu_item_zone_volume_up_24) {
            item_icon = R.drawable.zone_volume_up_24;
        } else if (id == R.id.menu_item_zone_headset_24) {
            item_icon = R.drawable.zone_headset_24;
        } else if (id == R.id.menu_item_zone_radio_24) {
            item_icon = R.drawable.zone_radio_24;
        } else if (id == R.id.menu_item_zone_speaker_wireless_24) {
            item_icon = R.drawable.zone_speaker_wireless_24;
        } else if (id == R.id.menu_item_zone_google_chrome_24) {
            item_icon = R.drawable.zone_google_chrome_24;
        } else if (id == R.id.menu_item_zone_usb_port_24) {
            item_icon = R.drawable.zone_usb_port_24;
        } else if (id == R.id.menu_item_zone_cassette_24) {
            item_icon = R.drawable.zone_cassette_24;
        } else if (id == R.id.menu_item_zone_audio_video_24) {
            item_icon = R.drawable.zone_audio_video_24;
        } else if (id == R.id.menu_item_zone_monitor_speaker_24) {
            item_icon = R.drawable.zone_monitor_speaker_24;
        } else if (id == R.id.menu_item_zone_television_classic_24) {
            item_icon = R.drawable.zone_television_classic_24;
        } else if (id == R.id.menu_item_zone_sonos_connect_24) {
            item_icon = R.drawable.zone_sonos_connect_24;
        } else if (id == R.id.menu_item_zone_record_player_24) {
            item_icon = R.drawable.zone_record_player_24;
        } else if (id == R.id.menu_item_zone_music_24) {
            item_icon = R.drawable.zone_music_24;
        } else if (id == R.id.menu_item_zone_phone_24) {
            item_icon = R.drawable.zone_phone_24;
        } else if (id == R.id.menu_item_zone_computer_24) {
            item_icon = R.drawable.zone_computer_24;
        } else if (id == R.id.menu_item_zone_tv_24) {
            item_icon = R.drawable.zone_tv_24;
        } else if (id == R.id.menu_item_zone_album_24) {
            item_icon = R.drawable.zone_album_24;
        } else if (id == R.id.menu_item_zone_music_note_24) {
            item_icon = R.drawable.zone_music_note_24;
        } else if (id == R.id.menu_item_zone_bathtub_24) {
            item_icon = R.drawable.zone_bathtub_24;
        } else if (id == R.id.menu_item_zone_hotel_24) {
            item_icon = R.drawable.zone_hotel_24;
        } else if (id == R.id.menu_item_zone_king_bed_24) {
            item_icon = R.drawable.zone_king_bed_24;
        } else if (id == R.id.menu_item_zone_wc_24) {
            item_icon = R.drawable.zone_wc_24;
        } else if (id == R.id.menu_item_zone_boombox_24) {
            item_icon = R.drawable.zone_boombox_24;
        } else if (id == R.id.menu_item_zone_weekend_24) {
            item_icon = R.drawable.zone_weekend_24;
        } else if (id == R.id.menu_item_zone_countertops_24) {
            item_icon = R.drawable.zone_countertops_24;
        } else if (id == R.id.menu_item_zone_microwave_24) {
            item_icon = R.drawable.zone_microwave_24;
        } else if (id == R.id.menu_item_zone_garage_24) {
            item_icon = R.drawable.zone_garage_24;
        } else if (id == R.id.menu_item_zone_smoking_rooms_24) {
            item_icon = R.drawable.zone_smoking_rooms_24;
        } else if (id == R.id.menu_item_zone_pool_24) {
            item_icon = R.drawable.zone_pool_24;
        } else if (id == R.id.menu_item_zone_fitness_center_24) {
            item_icon = R.drawable.zone_fitness_center_24;
        } else if (id == R.id.menu_item_zone_paper_roll_24) {
            item_icon = R.drawable.zone_paper_roll_24;
        } else if (id == R.id.menu_item_zone_glass_mug_variant_24) {
            item_icon = R.drawable.zone_glass_mug_variant_24;
        } else if (id == R.id.menu_item_zone_coffee_24) {
            item_icon = R.drawable.zone_coffee_24;
        } else if (id == R.id.menu_item_zone_library_24) {
            item_icon = R.drawable.zone_library_24;
        } else if (id == R.id.menu_item_zone_kitchen_24) {
            item_icon = R.drawable.zone_kitchen_24;
        } else if (id == R.id.menu_item_zone_casino_24) {
            item_icon = R.drawable.zone_casino_24;
        } else if (id == R.id.menu_item_zone_spa_24) {
            item_icon = R.drawable.zone_spa_24;
        } else if (id == R.id.menu_item_zone_local_bar_24) {
            item_icon = R.drawable.zone_local_bar_24;
        } else if (id == R.id.menu_item_zone_build_24) {
            item_icon = R.drawable.zone_build_24;
        } else if (id == R.id.menu_item_zone_restaurant_24) {
            item_icon = R.drawable.zone_restaurant_24;
        } else if (id == R.id.menu_item_zone_dining_24) {
            item_icon = R.drawable.zone_dining_24;
        } else if (id == R.id.menu_item_zone_outdoor_grill_24) {
            item_icon = R.drawable.zone_outdoor_grill_24;
        } else if (id == R.id.menu_item_zone_local_florist_24) {
            item_icon = R.drawable.zone_local_florist_24;
        } else if (id == R.id.menu_item_zone_sports_basketball_24) {
            item_icon = R.drawable.zone_sports_basketball_24;
        } else if (id == R.id.menu_item_zone_people_24) {
            item_icon = R.drawable.zone_people_24;
        } else if (id == R.id.menu_item_zone_child_care_24) {
            item_icon = R.drawable.zone_child_care_24;
        } else if (id == R.id.menu_item_zone_pets_24) {
            item_icon = R.drawable.zone_pets_24;
        }
        // Called even when item_icon is -1; this listener does not filter out the no-match case,
        // so setZoneIcon must handle it.
        MainActivity.setZoneIcon(this.activity, item_icon);
        // Returns true for every id, matched or not.
        return true;
    }

    @Override
    public boolean isItemEnabled(int id, View view) {
        return true;
    }

    /**
     * Nothing to reset on dismiss, since the listener keeps no selection state.
     */
    @Override
    public void onDismiss() {
    }
}
