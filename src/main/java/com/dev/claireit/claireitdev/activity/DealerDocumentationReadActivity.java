package com.dev.claireit.claireitdev.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.DealerDocumentation;

/**
 * Shows the documentation that DealerDocumentationItemView stored in ClaireApplication before
 * starting this screen: title, the line with date, category and author, the content, and a
 * button for the linked document when there is one.
 */
public class DealerDocumentationReadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_documentation_read);
        setTitle(R.string.documentation);

        final DealerDocumentation documentation = ClaireApplication.getDocumentation(this);
        // Nothing stored means nothing to show.
        if (documentation == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.documentation_title)).setText(documentation.getTitle());

        // Same "date - category - author" line as the list row.
        String info = documentation.getPublish_date();
        if (documentation.getCategory() != null && !documentation.getCategory().equals("")) {
            info = info + " - " + documentation.getCategory();
        }
        if (documentation.getCreated_by().getId() > 0) {
            String userName = (documentation.getCreated_by().getFirst_name() + " " + documentation.getCreated_by().getLast_name()).trim();
            if (!userName.equals("")) {
                info = info + " - " + userName;
            }
        }
        ((TextView) findViewById(R.id.documentation_info)).setText(info);

        // The content is HTML from the dealer portal. Plain text is escaped and keeps its line
        // breaks.
        String content = documentation.getContent();
        if (!content.contains("<")) {
            content = TextUtils.htmlEncode(content).replace("\n", "<br>");
        }
        WebView webView = findViewById(R.id.documentation_content);
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        Button open = findViewById(R.id.documentation_open);
        if (documentation.getUrl().equals("")) {
            open.setVisibility(View.GONE);
        } else {
            open.setVisibility(View.VISIBLE);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(documentation.getUrl())));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.docread_no_app), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
