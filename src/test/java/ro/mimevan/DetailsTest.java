package ro.mimevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

public class DetailsTest extends JobTestBase {

	@Test
	public void explore() throws Exception {
		AdsList list = Robolectric.buildActivity(AdsList.class).setup().get();
		waitFor(() -> App.adsList.size() > 0);
		ListView lv = list.lv;
		System.out.println("rows " + App.adsList.size() + " headers " + lv.getHeaderViewsCount() + " count " + lv.getCount());
		System.out.println(App.adsList.get(0));
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		System.out.println(row.getClass() + " " + texts(row));
		lv.performItemClick(row, lv.getHeaderViewsCount(), 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		System.out.println(next + " " + next.getExtras());
		AdDetails d = Robolectric.buildActivity(AdDetails.class, next).setup().get();
		waitFor(() -> d.adMap.size() > 0);
		System.out.println(texts(d.getWindow().getDecorView()));
	}
}
