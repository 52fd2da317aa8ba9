/*
 * Builds one text from the config's lint prompt and the found issues, and shows it with tappable
 * links and a close button. The content is filled in onShowContent after the base class's own
 * step, so the fields set in the constructor are already in place.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Shows the game's developer the integration issues SdkLint found, each with its link into the
 * documentation.
 */
public class SdkIssueDialog extends AbsDialog {
    public final List<SdkLint.Issue> issues;
    public final ConfigModel.LintPrompt prompt;

    public SdkIssueDialog(Activity activity, List<SdkLint.Issue> issues, ConfigModel.LintPrompt prompt) {
        super(activity, new Builder().layout(Res.layout("thee_ope_init_sdk_issue_dialog")));
        this.issues = issues;
        this.prompt = prompt;
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        // The text reads: the header, then for each issue a blank line, its name, its link on a
        // line of its own, and its description followed directly by its details.
        SpannableStringBuilder text = new SpannableStringBuilder(prompt.header);
        for (SdkLint.Issue issue : issues) {
            String link = issue.withAnchor(prompt.docUrl);
            // The link text carries a URLSpan pointing to itself. Without the LinkMovementMethod
            // set below, the span would not react to taps.
            text.append("\n\n").append(issue.name).append("\n").append(link, new URLSpan(link), 0);
            text.append("\n").append(issue.desc).append(issue.details);
        }
        TextView issuesView = findViewById(Res.id("thee_ope_init_issue_text"));
        issuesView.setText(text);
        issuesView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(Res.id("thee_ope_init_issue_close")).setOnClickListener(v -> dismiss());
    }
}
