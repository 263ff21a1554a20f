/*
 * Shows the options of one filter, described by the serialized "filterDetails" map in the intent,
 * as a list with the current option checked. A tap stores the option through App.addFilter, sets
 * RESULT_OK and closes; the back button closes with no result set.
 */
package ro.mimevan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Full-page picker for one list filter (display type "new_page"): lists the filter's options with
 * the current one checked, and applies the tapped option before closing with RESULT_OK.
 */
public class FilterActivity extends Activity {

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_activity);

		HashMap<String, String> filterDetails = (HashMap<String, String>) getIntent().getSerializableExtra("filterDetails");
		final String key = filterDetails.get("key");
		// The map must hold an "isExtra" entry, and only the exact string "yes" makes it true.
		final boolean isExtra = filterDetails.get("isExtra").equals("yes");

		((TextView) findViewById(R.id.tvTitle)).setText(filterDetails.get("label"));
		findViewById(R.id.ibBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView lv = (ListView) findViewById(R.id.lvOptions);
		lv.setAdapter(new OptionListAdapter(this, key, true, isExtra, App.getFilterOptions(key),
				R.layout.filter_new_page, R.drawable.checkmark, filterDetails.get("default_id")));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are the option maps, and their "id" and "name" become the
				// applied filter value.
				HashMap<String, String> option = (HashMap<String, String>) parent.getItemAtPosition(position);
				App.addFilter(key, option.get("id"), option.get("name"), isExtra);
				// RESULT_OK tells the caller that a filter changed; backing out with finish()
				// alone leaves the default cancelled result.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
