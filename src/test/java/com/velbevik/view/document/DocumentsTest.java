package com.velbevik.view.document;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.document.GuideDocumentsFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.JournalTest;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Trip documents: the stored index is listed with its names; with no index the empty notice shows and edit is hidden. */
    @Test
    public void documentsAreListedFromTheIndex() throws Exception {
        TestData.installDatabase();
        GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        GuideDocumentsFragment documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
        assertEquals(View.VISIBLE, documents.getView().findViewById(R.id.noDocumentLL).getVisibility());
        assertEquals(View.GONE, documents.getView().findViewById(R.id.editBtnTV).getVisibility());
        documents.dismiss();

        File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
        index.getParentFile().mkdirs();
        StringUtils.writeFile(index.getAbsolutePath(), "[{\"id\":5,\"url\":\"https://cdn.guideapp.example/documents/5/ferry.pdf\","
                + "\"name\":\"Ferry ticket\",\"description\":\"Oslo-Kiel\"},{\"id\":6,\"name\":\"No url, not listed\"}]");
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
        RecyclerView rows = list(documents.getView());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Ferry ticket", ((TextView) rows.getChildAt(0).findViewById(R.id.nameTV)).getText().toString());
        assertEquals(View.VISIBLE, documents.getView().findViewById(R.id.editBtnTV).getVisibility());
    }
}
