/*
 * Lets the user browse the overlay tree in GlobalOverlays.overlays one level at a time, and open,
 * save or delete its entries. Each navigation step builds a new OverlaysListAdapter rooted at the
 * chosen node, and that adapter's root is the only record of the current level. Tapping a folder
 * goes down a level, while ".." or Back goes up through getParentNode, and a POI or Route is made
 * active and shown in ViewOverlayActivity. Saving takes two steps: onItemSaveClick stores the item
 * in currentItemToSave and opens a file dialog, whose result comes back through onActivityResult
 * to onChooseFile. Deletions change the shared overlays, persist them and rebuild the list.
 */
package hu.welralio.humap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hu.welralio.humap.model.Folder;
import hu.welralio.humap.model.Overlays;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.utils.Android;
import hu.welralio.utils.FileBrowserActivity;
import hu.welralio.utils.FileDialog;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.XtraActivity;

import java.io.File;

public class ManageOverlaysActivity extends XtraActivity implements OverlaysListAdapter.Listener, AdapterView.OnItemClickListener {

    private OverlaysListAdapter listAdapter;
    private ListView lv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_overlays);

        lv = findViewById(R.id.lv);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the list starts at the top of the overlay tree; on later resumes it
        // is rebuilt at the same level, so it reflects the current state of the shared overlays.
        if (listAdapter == null) {
            createAdapter(GlobalOverlays.overlays);
        } else {
            refreshAdapter();
        }
    }

    /**
     * Replaces the adapter instead of updating it; the new adapter's root becomes the current
     * level that ascend, refreshAdapter and deletion all read.
     */
    public void createAdapter(Object node) {
        listAdapter = new OverlaysListAdapter(this, node);
        listAdapter.setListener(this);
        lv.setAdapter(listAdapter);
    }

    public void refreshAdapter() {
        createAdapter(listAdapter.getRoot());
    }

    /**
     * The top node has no parent, and the my folder sits directly under the top; any other node is
     * cast to Folder and its parent field is returned.
     */
    public Object getParentNode(Object node) {
        if (node == GlobalOverlays.overlays) {
            return null;
        }
        if (node == GlobalOverlays.overlays.my) {
            return GlobalOverlays.overlays;
        }
        return ((Folder) node).parent;
    }

    /**
     * At the top level this returns false and leaves the list unchanged, and onBackPressed then
     * closes the activity instead.
     */
    public boolean ascend() {
        Object parent = getParentNode(listAdapter.getRoot());
        boolean ascend = parent != null;
        if (ascend) {
            createAdapter(parent);
        }
        return ascend;
    }

    @Override
    public void onBackPressed() {
        if (!ascend()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Object item = listAdapter.getItem(position);
        // The adapter supplies the string ".." as the entry for going up a level. Links cannot be
        // opened from here.
        if ("..".equals(item)) {
            ascend();
        } else if (item instanceof Overlays.Link) {
            Android.showToast(this, getString(R.string.cannot_open_overlay_link));
        } else if (item instanceof Folder) {
            createAdapter(item);
        } else if (item instanceof POI || item instanceof Route) {
            // The POI or route is passed to setActive together with the my folder before the
            // viewer starts, so the viewer can read it from GlobalOverlays.
            GlobalOverlays.setActive(item, GlobalOverlays.overlays.my);
            startActivity(new Intent(this, ViewOverlayActivity.class));
        }
    }
    
    /**
     * Holds the item chosen for saving from onItemSaveClick until the file dialog's result
     * arrives.
     */
    protected Object currentItemToSave;

    /**
     * A single POI or Route is wrapped in a new Folder so that both formats are written from a
     * Folder. A name ending in ".kml" selects KML, and any other name selects GPX. Any exception
     * leaves ok false and shows the error toast. If nothing was chosen, no toast appears.
     */
    public void onChooseFile(File file, int code) {
        switch (code) {
            case MainActivity.REQUEST_CODE_SAVE_OVERLAYS:
                boolean ok = false;
                if (currentItemToSave != null) {
                    try {
                        Folder folder;
                        if (currentItemToSave instanceof Folder) {
                            folder = (Folder) currentItemToSave;
                        } else {
                            folder = new Folder();
                            folder.add(currentItemToSave);
                        }
                        if (file.getName().endsWith(".kml")) {
                            folder.saveKml(file);
                        } else {
                            folder.saveGpx(file);
                        }
                        ok = true;
                    } catch (Exception ex) { }
                    if (ok) {
                        Android.showToast(this, getString(R.string.success_save));
                    } else {
                        Android.showToast(this,getString(R.string.error_save));
                    }
                }
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries a path goes on. The request code given to
        // FileDialog returns here as requestCode and selects the action in onChooseFile.
        if (resultCode == RESULT_OK && 
                data.hasExtra(FileBrowserActivity.EXTRA_FILE_PATH_RET)) {
            onChooseFile(new File(data.getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH_RET)), requestCode);
        }
    }

    @Override
    public void onItemSaveClick(int position) {
        currentItemToSave = listAdapter.getItem(position);
        FileDialog.execute(this, false, MainActivity.OVERLAYS_FORMATS, MainActivity.REQUEST_CODE_SAVE_OVERLAYS, getString(R.string.title_save_overlays));

    }

    @Override
    public void onItemDeleteClick(final int position) {
        final Object item = listAdapter.getItem(position);
        // The confirmation text depends on the kind of item. The my folder is matched by identity
        // first, ahead of the type checks.
        String message = "";
        if (item == GlobalOverlays.overlays.my) {
            message = getString(R.string.confirm_delete_my_overlays);
        } else if (item instanceof Overlays.Link) {
            message = getString(R.string.confirm_delete_link);
        } else if (item instanceof Folder) {
            message = getString(R.string.confirm_delete_folder);
        } else if (item instanceof POI || item instanceof Route) {
            message = getString(R.string.confirm_delete_overlay);
        }
        // After confirmation, the my folder is emptied rather than removed, and a link is dropped
        // from the links list. Anything else is removed from the current root, which is cast to
        // Folder. The overlays are then saved and the list is rebuilt.
        Android.showConfirmDialog(this, message, 0, new Runnable1<Boolean>() {
            public void run(Boolean ok) {
                if (ok) {
                    if (item == GlobalOverlays.overlays.my) {
                        GlobalOverlays.overlays.my.clear();
                    } else if (item instanceof Overlays.Link) {
                        GlobalOverlays.overlays.links.remove(item);
                    } else {
                        ((Folder) listAdapter.getRoot()).remove(item);
                    }
                    GlobalOverlays.save(ManageOverlaysActivity.this);
                    refreshAdapter();
                }
            }
        });
    }
}
