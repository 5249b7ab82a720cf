// Stand-in for Play Core 1.x ReviewInfo: the token a review flow is launched with.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
