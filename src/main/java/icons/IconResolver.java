/*
 * Turns the icon name strings kept for each output into drawable resource ids through one exact
 * string switch, with 0 standing for no icon. The class holds only static members: the private
 * constructor blocks instances, and callers use getIconResource directly. A stored name with no
 * case here resolves to 0 just like an unknown one, so every name written elsewhere needs a
 * matching case to show its drawable.
 */
package icons;

import com.torlalor.macroon.R;

/**
 * Maps the icon names that MainActivity.setZoneIcon stores per output back to their drawables.
 */
public final class IconResolver {

    /** Radius of the blur behind the album art. */
    public static final int bitmapRadius = 50;

    /**
     * Private and empty so the class cannot be instantiated; all access goes through its static
     * members.
     */
    private IconResolver() {
    }

    /**
     * Unknown, empty or null names give 0, so callers fall back to their default icon.
     */
    public static int getIconResource(String iconName) {

        // The guard is needed for null, since a switch on a null String throws
        // NullPointerException; an empty name would reach default anyway, so that half only
        // returns 0 earlier.
        if (iconName == null || iconName.isEmpty()) {
            return 0;
        }

        // Matching is exact and case-sensitive: "icon_Speaker" or a name with a trailing space
        // falls to default. Each case has its own drawable, so "icon_tv" and "icon_tv_classic"
        // give different icons even though one name begins the other.
        switch (iconName) {
            case "icon_speaker": return R.drawable.zone_speaker_24;
            case "icon_vol_down": return R.drawable.zone_volume_down_24;
            case "icon_vol_up": return R.drawable.zone_volume_up_24;
            case "icon_headset": return R.drawable.zone_headset_24;
            case "icon_radio": return R.drawable.zone_radio_24;
            case "icon_speaker_wireless": return R.drawable.zone_speaker_wireless_24;
            case "icon_chrome_cast": return R.drawable.zone_google_chrome_24;
            case "icon_usb_dac": return R.drawable.zone_usb_port_24;
            case "icon_cassette": return R.drawable.zone_cassette_24;
            case "icon_avr": return R.drawable.zone_audio_video_24;
            case "icon_monitor_speaker": return R.drawable.zone_monitor_speaker_24;
            case "icon_tv_classic": return R.drawable.zone_television_classic_24;
            case "icon_sonos_connect": return R.drawable.zone_sonos_connect_24;
            case "icon_record_player": return R.drawable.zone_record_player_24;
            case "icon_music": return R.drawable.zone_music_24;
            case "icon_phone": return R.drawable.zone_phone_24;
            case "icon_computer": return R.drawable.zone_computer_24;
            case "icon_tv": return R.drawable.zone_tv_24;
            case "icon_album": return R.drawable.zone_album_24;
            case "icon_note": return R.drawable.zone_music_note_24;
            case "icon_bath": return R.drawable.zone_bathtub_24;
            case "icon_hotel": return R.drawable.zone_hotel_24;
            case "icon_king_bed": return R.drawable.zone_king_bed_24;
            case "icon_wc": return R.drawable.zone_wc_24;
            case "icon_boombox": return R.drawable.zone_boombox_24;
            case "icon_weekend": return R.drawable.zone_weekend_24;
            case "icon_countertops": return R.drawable.zone_countertops_24;
            case "icon_microwave": return R.drawable.zone_microwave_24;
            case "icon_garage": return R.drawable.zone_garage_24;
            case "icon_smoking": return R.drawable.zone_smoking_rooms_24;
            case "icon_pool": return R.drawable.zone_pool_24;
            case "icon_fitness": return R.drawable.zone_fitness_center_24;
            case "icon_paper_roll": return R.drawable.zone_paper_roll_24;
            case "icon_glass_mug": return R.drawable.zone_glass_mug_variant_24;
            case "icon_coffee": return R.drawable.zone_coffee_24;
            case "icon_library": return R.drawable.zone_library_24;
            case "icon_kitchen": return R.drawable.zone_kitchen_24;
            case "icon_casino": return R.drawable.zone_casino_24;
            case "icon_spa": return R.drawable.zone_spa_24;
            case "icon_bar": return R.drawable.zone_local_bar_24;
            case "icon_build": return R.drawable.zone_build_24;
            case "icon_restaurant": return R.drawable.zone_restaurant_24;
            case "icon_dining": return R.drawable.zone_dining_24;
            case "icon_grill": return R.drawable.zone_outdoor_grill_24;
            case "icon_florist": return R.drawable.zone_local_florist_24;
            case "icon_sports": return R.drawable.zone_sports_basketball_24;
            case "icon_people": return R.drawable.zone_people_24;
            case "icon_child": return R.drawable.zone_child_care_24;
            case "icon_pets": return R.drawable.zone_pets_24;
            // Same result as the early return above, so a caller cannot tell an unknown name from
            // a missing one.
            default: return 0;
        }
    }
}
