/*
 * Holds one map search result (name, coordinates, a sorted copy of its "key=value" tag strings and
 * a score) and turns tags into an Android string resource id that names the place's category. The
 * mapsforge Tag overload builds "key=value" strings and hands them to the String[] overload. That
 * overload walks the tags in order and stops at the first tag whose key branch yields a resource.
 * getClassification applies this to the stored tags and resolves the id through a Context.
 */
package hu.welralio.humap.model;

import android.content.Context;

import hu.welralio.humap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mapsforge.core.model.Tag;

public class MapIndexResult
{
	public final String   name;
	public final double   lat;
	public final double   lon;
	/**
	 * Never null: an empty array when the constructor gets a null list. It is sorted, so
	 * classification sees the tags in alphabetical order.
	 */
	public final String[] tags;
	public final double   score;

	public MapIndexResult(final String name,
						  final double lat,
						  final double lon,
						  final ArrayList<String> tags,
						  final double score)
	{
		this.name = name;
		this.lat  = lat;
		this.lon  = lon;

		// The array is sized before the null check, so a null list is accepted and gives a
		// zero-length array.
		this.tags = new String[tags == null ? 0 : tags.size()];
		if (tags != null)
		{
			// The target array already has exactly the list's size, so ArrayList.toArray fills it
			// in place instead of allocating a new one.
			tags.toArray(this.tags);
		}
		// Sorting fixes which tag wins in classification: for ["shop=bakery", "amenity=cafe"],
		// "amenity=cafe" sorts first and gives poi_cafe, and the shop tag is never read. Duplicate
		// tags are kept.
		Arrays.sort(this.tags);

		this.score = score;
	}

	public String getClassification(Context context)
	{
		// A negative id means no tag was recognised; the Context is then never used and the result
		// is an empty string.
		int strRes = getClassificationResource(tags);
		return strRes < 0 ? "" : context.getString(strRes);
	}

	/**
	 * Adapter for mapsforge tags. A null list gives -1, and an empty list also ends at -1 because
	 * the String[] overload finds nothing. The list order is kept and not sorted.
	 */
	public static int getClassificationResource(List<Tag> tags)
	{
		if (tags == null)
		{
			return -1;
		}

		String[] tgs = new String[tags.size()];
		for (int i = 0; i < tags.size(); i++)
		{
			// String concatenation turns a null key or value into the text "null", for example
			// "name=null".
			tgs[i] = tags.get(i).key + "=" + tags.get(i).value;
		}

		return getClassificationResource(tgs);
	}

	// Returns the string resource describing the first recognised "key=value" tag, or -1.
	public static int getClassificationResource(String[] tags)
	{
		// The array must not be null, or the loop throws NullPointerException. An empty array
		// falls straight through to -1.
		for (String tag : tags)
		{
			// Strings with no '=' cannot be split into key and value and are skipped, so a later
			// tag can still match.
			int eq = tag.indexOf('=');
			if (eq < 0)
			{
				continue;
			}
			// The value is everything after the first '=': "amenity=cafe" gives "cafe", and
			// "a=b=c" gives "b=c".
			String val = tag.substring(eq + 1);

			// The amenity branch always returns, using poi_amenity for unknown values. Once an
			// amenity tag is reached, no later tag is examined.
			if (tag.startsWith("amenity="))
			{

				if ("arts_centre".equals(val))
				{
					return R.string.poi_arts_center;
				}
				if ("atm".equals(val))
				{
					return R.string.poi_atm;
				}
				if ("bank".equals(val))
				{
					return R.string.poi_bank;
				}
				if ("bar".equals(val))
				{
					return R.string.poi_bar;
				}
				if ("bench".equals(val))
				{
					return R.string.poi_bench;
				}
				// A biergarten shares the pub label. Several other values also share one resource:
				// doctors with clinic, and emergency_phone with telephone.
				if ("biergarten".equals(val))
				{
					return R.string.poi_pub;
				}
				if ("bicycle_parking".equals(val))
				{
					return R.string.poi_bicycle_parking;
				}
				if ("bicycle_rental".equals(val))
				{
					return R.string.poi_bicycle_rental;
				}
				if ("bureau_de_change".equals(val))
				{
					return R.string.poi_bureau_de_change;
				}
				if ("bus_station".equals(val))
				{
					return R.string.poi_bus_station;
				}
				if ("cafe".equals(val))
				{
					return R.string.poi_cafe;
				}
				if ("cinema".equals(val))
				{
					return R.string.poi_cinema;
				}
				if ("clinic".equals(val))
				{
					return R.string.poi_clinic;
				}
				if ("college".equals(val))
				{
					return R.string.poi_college;
				}
				if ("community_centre".equals(val))
				{
					return R.string.poi_community_center;
				}
				if ("courthouse".equals(val))
				{
					return R.string.poi_courthouse;
				}
				if ("cultural_centre".equals(val))
				{
					return R.string.poi_cultural_center;
				}
				if ("dentist".equals(val))
				{
					return R.string.poi_dentist;
				}
				if ("doctors".equals(val))
				{
					return R.string.poi_clinic;
				}
				if ("drinking_water".equals(val))
				{
					return R.string.poi_drinking_water;
				}
				if ("emergency_phone".equals(val))
				{
					return R.string.poi_telephone;
				}
				if ("fast_food".equals(val))
				{
					return R.string.poi_fast_food;
				}
				if ("ferry_terminal".equals(val))
				{
					return R.string.poi_ferry_terminal;
				}
				if ("fire_station".equals(val))
				{
					return R.string.poi_fire_station;
				}
				if ("fountain".equals(val))
				{
					return R.string.poi_fountain;
				}
				if ("fuel".equals(val))
				{
					return R.string.poi_fuel;
				}
				if ("game_feeding".equals(val))
				{
					return R.string.poi_game_feeding;
				}
				if ("grave_yard".equals(val))
				{
					return R.string.poi_graveyard;
				}
				if ("hospital".equals(val))
				{
					return R.string.poi_hospital;
				}
				if ("hunting_stand".equals(val))
				{
					return R.string.poi_hunting_stand;
				}
				if ("jail".equals(val) || "prison".equals(val))
				{
					return R.string.poi_jail;
				}
				if ("kindergarten".equals(val) || "preschool".equals(val) || "nursery".equals(val))
				{
					return R.string.poi_preschool;
				}
				if ("library".equals(val))
				{
					return R.string.poi_library;
				}
				if ("marketplace".equals(val))
				{
					return R.string.poi_marketplace;
				}
				if ("nightclub".equals(val))
				{
					return R.string.poi_night_club;
				}
				// This is a prefix match, not equality, so any value beginning with "parking" (for
				// example "parking_space") counts as parking.
				if (val.startsWith("parking"))
				{
					return R.string.poi_parking;
				}
				if ("pharmacy".equals(val))
				{
					return R.string.poi_pharmacy;
				}
				if ("place_of_worship".equals(val))
				{
					return R.string.poi_place_of_worship;
				}
				if ("police".equals(val))
				{
					return R.string.poi_police;
				}
				if ("post_box".equals(val))
				{
					return R.string.poi_post_box;
				}
				if ("post_office".equals(val))
				{
					return R.string.poi_post_office;
				}
				if ("pub".equals(val))
				{
					return R.string.poi_pub;
				}
				if ("railway_stop".equals(val))
				{
					return R.string.poi_railway_halt;
				}
				if ("recycling".equals(val))
				{
					return R.string.poi_recycling;
				}
				if ("restaurant".equals(val))
				{
					return R.string.poi_restaurant;
				}
				if ("school".equals(val))
				{
					return R.string.poi_school;
				}
				if ("solarium".equals(val))
				{
					return R.string.poi_solarium;
				}
				if ("taxi".equals(val))
				{
					return R.string.poi_taxi;
				}
				if ("telephone".equals(val))
				{
					return R.string.poi_telephone;
				}
				if ("theatre".equals(val))
				{
					return R.string.poi_theater;
				}
				if ("toilets".equals(val))
				{
					return R.string.poi_toilets;
				}
				if ("townhall".equals(val))
				{
					return R.string.poi_town_hall;
				}
				if ("university".equals(val))
				{
					return R.string.poi_university;
				}
				if ("vending_machine".equals(val))
				{
					return R.string.poi_vending_machine;
				}
				if ("veterinary".equals(val))
				{
					return R.string.poi_veterinary;
				}
				if ("waste_basket".equals(val))
				{
					return R.string.poi_waste_basket;
				}

				return R.string.poi_amenity;

			}
			else if ("emergency=phone".equals(tag))
			{
				// This is an exact match on the whole tag, not a key prefix, so only
				// "emergency=phone" qualifies and other emergency values are skipped.
				return R.string.poi_telephone;
			}
			else if (tag.startsWith("highway="))
			{
				// Any value ending in "_link" (for example "primary_link") is labelled a street
				// before the exact values are compared.
				if (val.endsWith("_link"))
				{
					return R.string.poi_street;
				}
				if ("bus_stop".equals(val))
				{
					return R.string.poi_bus_stop;
				}
				if ("cycleway".equals(val))
				{
					return R.string.poi_cycleway;
				}
				if ("footway".equals(val))
				{
					return R.string.poi_footway;
				}
				if ("path".equals(val))
				{
					return R.string.poi_path;
				}
				// primary, residential, secondary, tertiary and unclassified all share poi_street.
				// The highway branch has no fallback, so an unlisted value such as "motorway"
				// moves on to the next tag.
				if ("primary".equals(val))
				{
					return R.string.poi_street;
				}
				if ("residential".equals(val))
				{
					return R.string.poi_street;
				}
				if ("secondary".equals(val))
				{
					return R.string.poi_street;
				}
				if ("service".equals(val))
				{
					return R.string.poi_serviceway;
				}
				if ("tertiary".equals(val))
				{
					return R.string.poi_street;
				}
				if ("track".equals(val))
				{
					return R.string.poi_track;
				}
				if ("unclassified".equals(val))
				{
					return R.string.poi_street;
				}

			}
			else if (tag.startsWith("historic="))
			{
				if ("archaeological_site".equals(val))
				{
					return R.string.poi_archaeological_site;
				}
				if ("boundary_stone".equals(val))
				{
					return R.string.poi_boundary_stone;
				}
				if ("cannon".equals(val))
				{
					return R.string.poi_cannon;
				}
				if ("castle".equals(val))
				{
					return R.string.poi_castle;
				}
				// Churches and temples under historic share the place-of-worship label used by
				// amenity=place_of_worship.
				if ("church".equals(val) || "temple".equals(val))
				{
					return R.string.poi_place_of_worship;
				}
				if ("memorial".equals(val))
				{
					return R.string.poi_memorial;
				}
				if ("monument".equals(val))
				{
					return R.string.poi_monument;
				}
				if ("museum".equals(val))
				{
					return R.string.poi_museum;
				}
				if ("ruins".equals(val))
				{
					return R.string.poi_ruins;
				}
				if ("wayside_cross".equals(val))
				{
					return R.string.poi_wayside_cross;
				}
				if ("wayside_shrine".equals(val))
				{
					return R.string.poi_wayside_shrine;
				}

				// Any other historic value still returns the general historic label, which ends
				// the search.
				return R.string.poi_historic;

			}
			else if (tag.startsWith("leisure="))
			{
				if ("pitch".equals(val))
				{
					return R.string.poi_pitch;
				}
				if ("playground".equals(val))
				{
					return R.string.poi_playground;
				}
				if ("sports_centre".equals(val))
				{
					return R.string.poi_sports_center;
				}
				if ("swimming_pool".equals(val))
				{
					return R.string.poi_swimming_pool;
				}
				// leisure=track gets a sports-track label, distinct from highway=track. Unlisted
				// leisure values fall through to the next tag.
				if ("track".equals(val))
				{
					return R.string.poi_sports_track;
				}

			}
			else if (tag.startsWith("man_made="))
			{
				// man_made has no fallback: values other than tower, mast and water_tower continue
				// with the next tag.
				if ("tower".equals(val))
				{
					return R.string.poi_tower;
				}
				if ("mast".equals(val))
				{
					return R.string.poi_mast;
				}
				if ("water_tower".equals(val))
				{
					return R.string.poi_water_tower;
				}

			}
			else if (tag.startsWith("natural="))
			{
				if ("peak".equals(val))
				{
					return R.string.poi_peak;
				}
				if ("rock".equals(val))
				{
					return R.string.poi_rock;
				}
				if ("shelter".equals(val))
				{
					return R.string.poi_shelter;
				}
				if ("tree".equals(val))
				{
					return R.string.poi_tree;
				}
				if ("cave_entrance".equals(val))
				{
					return R.string.poi_cave;
				}

				// Unlisted natural values return the general natural label rather than continuing.
				return R.string.poi_natural;

			}
			else if (tag.startsWith("place="))
			{
				if ("city".equals(val))
				{
					return R.string.poi_city;
				}
				if ("farm".equals(val))
				{
					return R.string.poi_farm;
				}
				if ("hamlet".equals(val))
				{
					return R.string.poi_hamlet;
				}
				if ("suburb".equals(val))
				{
					return R.string.poi_suburb;
				}
				if ("town".equals(val))
				{
					return R.string.poi_town;
				}
				if ("village".equals(val))
				{
					return R.string.poi_village;
				}

				// Unlisted place values return the general place label.
				return R.string.poi_place;

			}
			else if (tag.startsWith("power="))
			{
				// power=tower shares the tower label with man_made=tower, and a pole is labelled
				// as a mast. Other power values continue with the next tag.
				if ("tower".equals(val))
				{
					return R.string.poi_tower;
				}
				if ("pole".equals(val))
				{
					return R.string.poi_mast;
				}

			}
			else if (tag.startsWith("railway="))
			{
				if ("station".equals(val) || "halt".equals(val))
				{
					// The whole array is searched again for "subway=yes", wherever it sits. For
					// ["railway=station", "subway=yes"] this returns poi_subway_station, even
					// though the subway tag comes later.
					for (String t : tags)
					{
						if ("subway=yes".equals(t))
						{
							return R.string.poi_subway_station;
						}
					}
					// Without a subway tag, "station" maps to the station label and "halt" to the
					// halt label.
					return "station".equals(val) ? R.string.poi_railway_station : R.string.poi_railway_halt;
				}
				if ("tram_stop".equals(val))
				{
					return R.string.poi_tram_stop;
				}

			}
			else if (tag.startsWith("shop="))
			{
				if ("alcohol".equals(val))
				{
					return R.string.poi_alcohol_shop;
				}
				if ("art".equals(val))
				{
					return R.string.poi_art_shop;
				}
				if ("baby_goods".equals(val))
				{
					return R.string.poi_baby_goods;
				}
				// Prefix match: any value starting with "beauty" gets the beauty salon label.
				if (val.startsWith("beauty"))
				{
					return R.string.poi_beauty_saloon;
				}
				if ("bicycle".equals(val))
				{
					return R.string.poi_bicycle_shop;
				}
				if ("books".equals(val))
				{
					return R.string.poi_book_shop;
				}
				if ("butcher".equals(val))
				{
					return R.string.poi_butcher;
				}
				if ("car".equals(val))
				{
					return R.string.poi_car_shop;
				}
				if ("car_parts".equals(val))
				{
					return R.string.poi_car_parts;
				}
				if ("car_repair".equals(val))
				{
					return R.string.poi_car_repair;
				}
				if ("chemist".equals(val))
				{
					return R.string.poi_chemist;
				}
				if ("chocolate".equals(val))
				{
					return R.string.poi_chocolate_shop;
				}
				if ("clothes".equals(val))
				{
					return R.string.poi_clothes_shop;
				}
				if ("computer".equals(val))
				{
					return R.string.poi_computer_shop;
				}
				if ("confectionery".equals(val))
				{
					return R.string.poi_confectionery;
				}
				if ("copyshop".equals(val))
				{
					return R.string.poi_copyshop;
				}
				if ("doityourself".equals(val))
				{
					return R.string.poi_diy_shop;
				}
				if ("electronics".equals(val))
				{
					return R.string.poi_electronics_shop;
				}
				if ("florist".equals(val))
				{
					return R.string.poi_florist;
				}
				if ("furniture".equals(val))
				{
					return R.string.poi_furniture_shop;
				}
				if ("garden_centre".equals(val))
				{
					return R.string.poi_garden_center;
				}
				if ("gift".equals(val))
				{
					return R.string.poi_gift_shop;
				}
				if ("greengrocer".equals(val))
				{
					return R.string.poi_greengrocer;
				}
				if ("hairdresser".equals(val))
				{
					return R.string.poi_hairdresser;
				}
				if ("hardware".equals(val))
				{
					return R.string.poi_hardware;
				}
				if ("hunting".equals(val))
				{
					return R.string.poi_hunting_shop;
				}
				if ("ice_cream".equals(val))
				{
					return R.string.poi_ice_cream;
				}
				if ("jewelry".equals(val))
				{
					return R.string.poi_jewelry_shop;
				}
				if ("key_copy".equals(val))
				{
					return R.string.poi_key_copy;
				}
				if ("kiosk".equals(val))
				{
					return R.string.poi_kiosk;
				}
				if ("laundry".equals(val))
				{
					return R.string.poi_laundry;
				}
				if ("leather".equals(val))
				{
					return R.string.poi_leather_shop;
				}
				if ("mall".equals(val))
				{
					return R.string.poi_mall;
				}
				if ("mobile_phone".equals(val))
				{
					return R.string.poi_mobile_phone_shop;
				}
				if ("motorcycle".equals(val))
				{
					return R.string.poi_motorcycle_shop;
				}
				if ("musical_instrument".equals(val))
				{
					return R.string.poi_musical_instrument_shop;
				}
				if ("newsagent".equals(val))
				{
					return R.string.poi_newsagent;
				}
				if ("newsstand".equals(val))
				{
					return R.string.poi_newsstand;
				}
				if ("optician".equals(val))
				{
					return R.string.poi_optician;
				}
				if ("outdoor".equals(val))
				{
					return R.string.poi_outdoor_shop;
				}
				if ("paint".equals(val))
				{
					return R.string.poi_paint_shop;
				}
				if ("perfume".equals(val))
				{
					return R.string.poi_perfume_shop;
				}
				if ("pet".equals(val))
				{
					return R.string.poi_pet_shop;
				}
				if ("photo".equals(val))
				{
					return R.string.poi_photo_shop;
				}
				if ("second_hand".equals(val))
				{
					return R.string.poi_second_hand;
				}
				if ("shoes".equals(val))
				{
					return R.string.poi_shoe_shop;
				}
				if ("solarium".equals(val))
				{
					return R.string.poi_solarium;
				}
				if ("sports".equals(val))
				{
					return R.string.poi_sports_shop;
				}
				if ("stationery".equals(val))
				{
					return R.string.poi_stationery_shop;
				}
				if ("tailor".equals(val))
				{
					return R.string.poi_tailor;
				}
				if ("ticket".equals(val))
				{
					return R.string.poi_tickets;
				}
				if ("tobacco".equals(val))
				{
					return R.string.poi_tobacco_shop;
				}
				if ("travel_agency".equals(val))
				{
					return R.string.poi_travel_agency;
				}
				if ("wine".equals(val))
				{
					return R.string.poi_wine_shop;
				}

				// Unlisted shop values still return the general shop label.
				return R.string.poi_shop;

			}
			else if (tag.startsWith("sport="))
			{
				if ("soccer".equals(val))
				{
					return R.string.poi_soccer;
				}
				if ("swimming".equals(val))
				{
					return R.string.poi_swimming;
				}

				// Unlisted sport values return the general sport label.
				return R.string.poi_sport;

			}
			else if (tag.startsWith("tourism="))
			{
				if ("alpine_hut".equals(val))
				{
					return R.string.poi_alpine_hut;
				}
				if ("artwork".equals(val))
				{
					return R.string.poi_artwork;
				}
				if ("camp_site".equals(val))
				{
					return R.string.poi_camp_site;
				}
				if ("caravan_site".equals(val))
				{
					return R.string.poi_caravan_site;
				}
				if ("guest_house".equals(val))
				{
					return R.string.poi_guest_house;
				}
				if ("hostel".equals(val))
				{
					return R.string.poi_hostel;
				}
				if ("hotel".equals(val))
				{
					return R.string.poi_hotel;
				}
				if ("information".equals(val))
				{
					return R.string.poi_information;
				}
				if ("motel".equals(val))
				{
					return R.string.poi_motel;
				}
				// tourism=museum shares the museum label with historic=museum.
				if ("museum".equals(val))
				{
					return R.string.poi_museum;
				}
				if ("picnic_site".equals(val))
				{
					return R.string.poi_picnic_site;
				}
				if ("viewpoint".equals(val))
				{
					return R.string.poi_viewpoint;
				}
				if ("zoo".equals(val))
				{
					return R.string.poi_zoo;
				}

				// Unlisted tourism values return the general tourism label.
				return R.string.poi_tourism_general;

			}
		}

		// Reached only when no tag matched a returning case: an empty array, tags without '=', or
		// only unlisted values under keys that have no fallback.
		return -1;

	}

}
