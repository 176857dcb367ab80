/*
 * Displays the agreement text, kept as HTML in a string resource, in a TextView and closes when
 * the close view is tapped; it sets no result for its caller.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.applicenseclient.R;

public class EulaActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applicenseclient_eula);
		
		TextView msgTextView = (TextView) findViewById(R.id.applicenseclient_eula_content);
		// Html.fromHtml turns the markup into styled text, so tags are rendered rather than shown
		// literally.
		msgTextView.setText(Html.fromHtml(getString(R.string.applicenseclient_eula_html_body)));
		
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
}
