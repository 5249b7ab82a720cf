/*
 * Shows the Play in-app review dialog in two asynchronous steps. requestReview asks a
 * ReviewManager for a ReviewInfo. When that task completes, onReviewFlowReady launches the review
 * flow on the given activity. Outcomes are only printed to standard output, and nothing is
 * reported back to the caller.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import kotlin.jvm.internal.Intrinsics;

public final class ReviewPrompter {

    public static final ReviewPrompter INSTANCE = new ReviewPrompter();
    public static final void requestReview(Activity activity, Context context) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(context, "context");
        // The manager is built from context, while the flow is later launched on activity.
        ReviewManager manager = ReviewManagerFactory.create(context);

        Intrinsics.checkNotNullExpressionValue(manager, "create(context)");
        Task request = manager.requestReviewFlow();

        Intrinsics.checkNotNullExpressionValue(request, "manager.requestReviewFlow()");
        // The request task is passed along as well, so the failure branch can read its exception.
        request.addOnCompleteListener(task -> onReviewFlowReady(manager, activity, request, task));

    }

    private static final void onReviewFlowReady(ReviewManager manager, Activity activity, Task request, Task task) {
        Intrinsics.checkNotNullParameter(manager, "$manager");
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(request, "$request");
        Intrinsics.checkNotNullParameter(task, "task");

        if (task.isSuccessful()) {
            // getResult is read only after isSuccessful, when a ReviewInfo is present.
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            Intrinsics.checkNotNullExpressionValue(reviewInfo, "task.result");

            Task flow = manager.launchReviewFlow(activity, reviewInfo);
            Intrinsics.checkNotNullExpressionValue(flow, "manager.launchReviewFlow(activity, reviewInfo)");
            // The completion listener prints the same message for any outcome of the flow; only a
            // failure also reaches onReviewFailed.
            flow.addOnCompleteListener(it -> onReviewLaunched(it)).addOnFailureListener(e -> onReviewFailed(e));

        } else {
            // The listener was added to request, so request and task are the same task here, and
            // this prints the exception of the failed request.
            System.out.println("In-app review request failed, reason=" + request.getException());
        }
    }

    private static final void onReviewLaunched(Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        System.out.println("In-app review finished");
    }

    private static final void onReviewFailed(Exception e) {
        System.out.println("In-app review request failed, reason=" + e);
    }

    private ReviewPrompter() {
    }

}
