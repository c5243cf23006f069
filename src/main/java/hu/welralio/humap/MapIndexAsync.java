/*
 * Runs a map-index search off the UI thread behind a cancellable spinner and hands the outcome to
 * a callback. search drives an AsyncTask: onPreExecute shows the dialog, doInBackground calls the
 * params object's executeSearch, and onPostExecute closes the dialog and passes the result on.
 * SearchParams has a private constructor, so only classes nested in MapIndexAsync can extend it,
 * as the text and nearby-place searches do. Each search fills a SearchResult from the list the
 * index returns, and a list holding a single Integer is read as an error code. The text search
 * also handles coordinate strings and merges matching overlays into the index results by score.
 */
package hu.welralio.humap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import hu.welralio.humap.model.CoordinateParser;
import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndex;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.humap.model.Overlays;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.utils.EnumerationListener;
import hu.welralio.utils.Runnable1;

import java.util.ArrayList;

public class MapIndexAsync {

    public static class SearchResult {

        /**
         * Zero means success; any other value is the Integer the index returned in place of
         * results.
         */
        public int errorCode;
        public ArrayList<MapIndexResult> items;
    }

    public static abstract class SearchParams {

        public MapIndex mapIndex;
        public String message;

        private SearchParams() {}

        public abstract SearchResult executeSearch();
    }

    public static void search(final Context context, final SearchParams params, final Runnable1<SearchResult> event) {
        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog dialog;
            // The cancel listener sets stopped on the UI thread. Cancelling does not interrupt
            // executeSearch; it only causes the finished result to be discarded.
            private boolean stopped = false;
            private SearchResult result;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(context);
                dialog.setIndeterminate(true);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(params.message == null ? context.getString(R.string.searching) : params.message);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialogInterface) {
                        stopped = true;
                    }
                });
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... unused) {
                this.result = params.executeSearch();
                // After a cancel, the callback receives null instead of a SearchResult, so callers
                // must expect null.
                if (stopped) {
                    result = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // A failure to dismiss the dialog is swallowed, so the callback still runs.
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
                event.run(result);
            }
        }.execute();
    }

    public static class TextSearchParams extends SearchParams {
        
        public GeoPoint location;
        public String query;
        public Overlays overlays;
        public final static int MAX_RESULTS = 50;
        /**
         * A score at or above this value means the text does not match the query.
         */
        final static double NO_MATCH = 1e9;

        public SearchResult executeSearch() {
            ArrayList result;
            // A missing location defaults to 0,0 and is written back to the field, so all later
            // scoring uses that point.
            if (location == null) {
                location = new GeoPoint(0, 0);
            }
            // is this a coordinate search?
            GeoPoint p = CoordinateParser.parse(query);
            // A query that parses as a coordinate gives one result, named by its formatted
            // position with score 0. In that case the overlays are not searched.
            if (p != null) {
                ArrayList<Object> res = new ArrayList<Object>();
                res.add(new MapIndexResult(GeoPoint.format(p.latitude, p.longitude), p.latitude, p.longitude, null, 0));
                result = res;
            } else {
                // no, search
                result = mapIndex.textSearch(location.latitude, location.longitude, query, MAX_RESULTS);
                // sortedResults is the same list as result, so every insert or trim below changes
                // what executeSearch returns.
                final ArrayList<Object> sortedResults = result;
                // search in overlays
                if (!(result.size() == 1 && result.get(0) instanceof Integer)) overlays.enumerate(new EnumerationListener() {

                    public boolean onObject(Object object, Object data) {
                        String name = null, description = null;
                        double lat = 0, lon = 0;
                        if (object instanceof POI) {
                            POI poi = (POI) object;
                            name = poi.name;
                            description = poi.description;
                            lat = poi.latitude;
                            lon = poi.longitude;
                        } else {
                            // Anything that is not a POI is cast to Route. A route is placed at
                            // its first point, and an empty route is skipped. Every path in this
                            // listener returns true.
                            Route route = (Route) object;
                            if (route.points.size() == 0) {
                                return true;
                            }
                            name = route.name;
                            description = route.description;
                            GeoPoint firstPoint = route.points.get(0);
                            lat = firstPoint.latitude;
                            lon = firstPoint.longitude;
                        }
                        if (name == null && description == null) {
                            return true;
                        }
                        // try name first
                        double difference = MapIndex.differenceScore(location.latitude, location.longitude, lat, lon, query, name == null ? description : name);
                        // sortedResults is kept in ascending score order, so the last entry is the
                        // worst. back is null only when the list is empty, and then the size check
                        // alone decides.
                        MapIndexResult back = sortedResults.size() == 0 ? null : (MapIndexResult) sortedResults.get(sortedResults.size() - 1);
                        // A score of NO_MATCH or more means the text does not match the query.
                        boolean ok = difference < NO_MATCH && (sortedResults.size() < MAX_RESULTS || difference < back.score);
                        // When the name alone does not match or does not beat the worst score of a
                        // full list, name plus description gets a second try.
                        if (!ok && name != null && description != null) {
                            // try name + description
                            difference = MapIndex.differenceScore(location.latitude, location.longitude, lat, lon, query, name + " " + description);
                            ok = difference < NO_MATCH && (sortedResults.size() < MAX_RESULTS || difference < back.score);
                        }
                        if (ok) {
                            int index;
                            // Scans back from the end and stops at the first entry whose score is
                            // not above the new one, so a tie goes after the existing entry. For
                            // example, with scores [1,3,5] and a difference of 3, the scan passes
                            // 5, stops at 3 with index 2, and gives [1,3,3,5].
                            for (index = sortedResults.size(); index > 0; index--) {
                                back = (MapIndexResult) sortedResults.get(index - 1);
                                if (difference < back.score) {
                                    continue;
                                }
                                break;
                            }
                            // Only the name is stored, so a match found through the description
                            // alone gets a null name.
                            MapIndexResult r = new MapIndexResult(name, lat, lon, null, difference);
                            sortedResults.add(index, r);
                            // Trims the list back to MAX_RESULTS by dropping the worst scores;
                            // with a full list of 50, an accepted item pushes the last entry out.
                            while (sortedResults.size() > MAX_RESULTS) {
                                sortedResults.remove(sortedResults.size() - 1);
                            }
                        }
                        return true;
                    }
                });
            }
            SearchResult res = new SearchResult();
            // A single Integer entry is the error signal. A list [3] gives errorCode 3 and null
            // items, while an empty list gives errorCode 0 and an empty items list.
            res.errorCode = result.size() == 1 && result.get(0) instanceof Integer ? ((Integer) result.get(0)).intValue() : 0;
            if (res.errorCode == 0) {
                res.items = result;
            } else {
                res.items = null;
            }
            return res;
        }
    }

    public static class NearbyPlaceSearchParams extends SearchParams {
        public double latitude, longitude;
        public ArrayList<String> tags;
        public final static int MAX_RESULTS = 100;

        public SearchResult executeSearch() {
            ArrayList result;

            // Requests up to 100 places near the given point that match the tags, and reads the
            // result with the same single-Integer error rule as the text search.
            result = mapIndex.nearbyPlaceSearch(latitude, longitude, tags, MAX_RESULTS);
            SearchResult res = new SearchResult();
            res.errorCode = result.size() == 1 && result.get(0) instanceof Integer ? ((Integer) result.get(0)).intValue() : 0;
            if (res.errorCode == 0) {
                res.items = result;
            } else {
                res.items = null;
            }
            return res;
        }
    }
}
