/*
 * Saves one PhotoFileModel through DatabaseManager with a task id, a file inside the stitched
 * folder, a take time, a stitch status and place data. The row is read back with loadAllTasks, a
 * job id is set and read for it, and it is then deleted by path and by id. StorageManager is
 * initialized first, because the stitched folder that forms the path comes from it.
 */
package com.baidu.panocam.middleframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FoundationDatabaseTest {

    /** An album row saved under the app's own stitched folder loads back whole and is deleted. */
    @Test
    public void albumRowRoundTrip() {
        // Must precede getStitchedDir below, which supplies the saved path.
        StorageManager.getInstance().init(RuntimeEnvironment.getApplication(), false);
        DatabaseManager db = DatabaseManager.getInstance();
        db.init(RuntimeEnvironment.getApplication());
        String path = StorageManager.getInstance().getStitchedDir() + File.separator + "pano-1.jpg";

        PhotoFileModel model = new PhotoFileModel();
        model.setTaskId(42L);
        model.setFilePath(path);
        model.setTakeTime(1234L);
        model.setStitchStatus(2);
        model.getPoiInfo().setName("West Lake");
        model.getPoiInfo().setLat(30.25);
        model.getPoiInfo().setLng(120.15);
        db.saveTask(model);
        db.setJobId(42L, "job7");

        PhotoFileModel back = null;
        // loadAllTasks can return other rows, so the row with id 42 is picked out; if none
        // matches, back stays null and the next line throws.
        for (PhotoFileModel m : db.loadAllTasks()) {
            if (m.getTaskId() == 42L) {
                back = m;
            }
        }
        assertEquals(path, back.getFilePath());
        assertEquals(1234L, back.getTakeTime());
        assertEquals("West Lake", back.getPoiInfo().getName());
        assertEquals(30.25, back.getPoiInfo().getLat(), 1e-9);
        assertEquals("job7", db.getJobId(42L));
        assertTrue(db.hasAlbumTask(42L));

        // Deleting by path removes the album entry but leaves the job id until deleteById; after
        // that, findTaskById still returns a model, but one with no file path.
        db.deleteByFilePath(path);
        assertFalse(db.hasAlbumTask(42L));
        db.deleteById(42L);
        assertNull(db.getJobId(42L));
        assertNull(db.findTaskById(42L).getFilePath());
    }
}
