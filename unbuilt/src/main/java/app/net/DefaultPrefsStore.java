/*
 * Declares a final subclass of BaseStateException that adds no members.
 */
package app.net;

public final class DefaultPrefsStore extends BaseStateException
{}
