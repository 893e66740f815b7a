package com.melrolor.sdk.api.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melrolor.group.util.DeviceIdProvider;
import com.melrolor.sdk.api.network.NetworkApi;
import com.melrolor.sdk.api.util.CacheDirs;

import java.io.File;

/**
 * 意见反馈页（帮助页进入）：反馈内容写入文件上传给服务器，成功后关闭本页
 */
public class FeedbackFragment extends BaseFragment {

    private EditText contentEdit;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_feedback");
        contentEdit = view.findViewById(getIdRes("gz_feedback_et"));
        view.findViewById(getIdRes("gz_feedback_btn_submit")).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("意见反馈");
        setBackButtonVisible(true);
    }

    @Override
    protected void onClick(int id) {
        if (actions == null || id != getIdRes("gz_feedback_btn_submit")) return;
        final String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            actions.showToast("请输入反馈内容");
            return;
        }
        final Context context = getActivity().getApplicationContext();
        actions.showLoadingView();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                File file = new File(CacheDirs.getDir(context, "feedback"), "feedback.txt");
                DeviceIdProvider.writeFile(content, file, false);
                return NetworkApi.uploadFile(file);
            }

            @Override
            protected void onPostExecute(String result) {
                if (actions == null) return;
                actions.dismissLoadingView();
                if (TextUtils.isEmpty(result)) {
                    actions.showToast("提交失败，请稍后重试");
                } else {
                    actions.showToast("反馈已提交，感谢您的意见");
                    actions.dismissFeedbackFragment();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
