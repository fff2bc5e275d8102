/*
 * RecyclerView holder for one dealer documentation entry, showing a pin icon, the title and a
 * subtitle built from the publish date, category and author. A tap stores the bound entry through
 * ClaireApplication.setDocumentation and then starts DealerDocumentationReadActivity.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.DealerDocumentationReadActivity;
import com.dev.claireit.claireitdev.model.DealerDocumentation;

public class DealerDocumentationItemView extends RecyclerView.ViewHolder {
    private DealerDocumentation documentation;
    private final ImageView pin;
    private final TextView title;
    private final TextView publishDate;

    public DealerDocumentationItemView(final View itemView) {
        super(itemView);
        pin = itemView.findViewById(R.id.pin_icon);
        title = itemView.findViewById(R.id.title);
        publishDate = itemView.findViewById(R.id.publish_date);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setDealerDocumentation has run are ignored.
                if (documentation != null) {
                    Intent intent = new Intent(itemView.getContext(), DealerDocumentationReadActivity.class);
                    // The entry is stored before the activity starts, since the intent carries no
                    // extras.
                    ClaireApplication.setDocumentation(itemView.getContext(), documentation);
                    itemView.getContext().startActivity(intent);
                }
            }
        });
    }

    public void setDealerDocumentation (DealerDocumentation documentation) {
        this.documentation = documentation;

        pin.setVisibility(documentation.is_pinned ? View.VISIBLE : View.GONE);
        title.setText(documentation.getTitle());

        // The subtitle can read "date - category - First Last"; the category is added only when
        // not empty and must not be null.
        String publishValue = documentation.getPublish_date();

        if (!documentation.getCategory().equals("")) {
            publishValue = publishValue + " - " + documentation.getCategory();
        }
        // The author is added only when the creator id is positive.
        if (documentation.getCreated_by().getId() > 0) {
            // Trimming drops the stray space when one name is empty, and if both are empty the
            // author part is skipped.
            String userName = (documentation.getCreated_by().getFirst_name() + " " + documentation.getCreated_by().getLast_name()).trim();

            if (!userName.equals("")) {
                publishValue = publishValue + " - " + userName;
            }
        }

        publishDate.setText(publishValue);
    }
}
