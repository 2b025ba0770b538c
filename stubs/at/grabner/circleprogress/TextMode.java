// Stand-in for CircleProgressView's TextMode, written for this app because the library is not available here.
package at.grabner.circleprogress;

/** What CircleProgressView shows in its centre; the app only uses PERCENT. */
public enum TextMode { PERCENT }
