/*
 * Collects a free-text suggestion or a report about one message, plus optional contact info, and
 * posts it as a multipart request. A type argument other than the default 999 switches to report
 * mode: a spinner of reasons from a string array, with the text box shown only for the last
 * reason, and the text sent is prefixed with the message id and chosen reason. onCreate reads the
 * arguments and reason labels before onCreateView uses them, and the view is inflated once and
 * cached. On success the hosting activity is notified if it implements OnFeedbackSentListener;
 * otherwise the back stack is popped.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.util.AppUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * The type goes into the arguments so onCreate can read it back after recreation; passing 999
     * gives the same plain suggestion form as passing no type.
     */
    public static FeedbackFragment newInstance(int feedbackType) {
        FeedbackFragment frag = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putInt("feedback_type", feedbackType);
        frag.setArguments(args);
        return frag;
    }

    // UI component references
    private View rootView;
    private EditText feedbackText;
    private EditText contactInfoEdit;
    private Spinner typeSpinner;

    // Listener references
    private OnFeedbackSentListener listener;

    // Member variables
    private int feedbackType = 999;
    /**
     * Reason labels from R.array.report_type; the last entry is the one that needs free text, both
     * in onItemSelected and in the check in onClick.
     */
    private List<String> typeNames;
    /**
     * Id of the reported message, read from the arguments in onCreate and embedded in the report
     * text.
     */
    private String messageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, so field references stay valid and listeners are not
        // attached twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_feedback, container, false);
            rootView.findViewById(R.id.submit_feedback).setOnClickListener(this);

            feedbackText = (EditText) rootView.findViewById(R.id.feedback_text);
            contactInfoEdit = (EditText) rootView.findViewById(R.id.feedback_contact_info);

            typeSpinner = (Spinner) rootView.findViewById(R.id.spinner_feedback_type);
            // In report mode the text box starts invisible and appears only when the last reason
            // is selected.
            if (feedbackType == 999) {
                typeSpinner.setVisibility(View.GONE);
            } else {
                ArrayAdapter adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, typeNames);
                typeSpinner.setAdapter(adapter);
                typeSpinner.setOnItemSelectedListener(this);
                feedbackText.setVisibility(View.INVISIBLE);
            }

            rootView.requestFocus();
        }
        return rootView;
    }

    /**
     * Kept alongside the Context overload so the listener is set whichever callback the platform
     * delivers; both assign the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFeedbackSentListener) {
            listener = (OnFeedbackSentListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFeedbackSentListener) {
            listener = (OnFeedbackSentListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps 999, so the form stays in plain suggestion mode.
            feedbackType = args.getInt("feedback_type", 999);
            messageId = args.getString("com.welneto.maomao.extra_msg_id");
        }
        // Loaded in both modes; getResources needs the fragment attached, which holds by the time
        // onCreate runs.
        typeNames = Arrays.asList(getResources().getStringArray(R.array.report_type));
    }

    @Override
    public void onRequestComplete(boolean success, Object response, ResponseInfo info) {
        super.onRequestComplete(success, response, info);
        // Nothing is done on failure, so the form keeps its input and the user can submit again.
        if (success) {
            if (listener != null) {
                listener.onFeedbackSent();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the old activity; a response arriving
        // later takes the popBackStack branch.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.submit_feedback:
                String suggestion;
                Map<String, String> textMap = new HashMap<>();
                // Suggestion mode: empty text is rejected before any network check.
                if (feedbackType == 999) {
                    suggestion = feedbackText.getText().toString();
                    if (AppUtils.isEmpty(suggestion)) {
                        Toast.makeText(activity, getString(R.string.toast_feedback_content_blank), Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    String content = feedbackText.getText().toString();
                    // Report mode needs text only for the last reason; with four reasons, position
                    // 3 with empty text is rejected, while position 0 with empty text is sent.
                    if (typeSpinner.getSelectedItemPosition() == typeNames.size() - 1 && AppUtils.isEmpty(content)) {
                        Toast.makeText(activity, getString(R.string.toast_feedback_content_blank), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Example: message id m1, reason Spam and empty content give "msgID:m1:Spam:".
                    suggestion = "msgID:" + messageId + ":" + typeNames.get(typeSpinner.getSelectedItemPosition()) + ":" + content;
                    // Only reports carry this key; plain suggestions send just suggestion and
                    // optional contact.
                    textMap.put("feedbackType", "complaint");
                }
                textMap.put("suggestion", suggestion);
                String contactInfo = contactInfoEdit.getText().toString();

                // Checked after validation, so blank input is reported before a missing
                // connection.
                if (!AppUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
                    break;
                }

                ApiResponseHandler responseHandler = new ApiResponseHandler(activity, R.string.toast_feedback_successful, R.string.toast_feedback_failed);
                responseHandler.setListener(this);
                // Contact is sent only when non-empty; an empty field omits the key entirely.
                if (!AppUtils.isEmpty(contactInfo)) {
                    textMap.put("contact", contactInfo);
                }
                MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.POST, "https://www.service.example/app/rest/feedback", responseHandler, responseHandler, textMap);
                AppUtils.showProgressDialog(activity, R.string.loading_text_uploading, true);
                MaoMaoApplication.addToRequestQueue(request);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Hiding the box also clears it, so a reason other than the last never carries stale text
        // into the report.
        if (pos == typeNames.size() - 1) {
            feedbackText.setVisibility(View.VISIBLE);
        } else {
            feedbackText.setText("");
            feedbackText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        /* intentionally left blank */
    }

    /**
     * Implemented by the hosting activity to be told when feedback was accepted.
     */
    public interface OnFeedbackSentListener {
        void onFeedbackSent();
    }
}
