/*
 * With no retention declared, it defaults to class retention and is invisible to reflection.
 */
package sdk;

/** Marks a class that belongs to an SDK, with the SDK's code. */
public @interface SdkMark {
    int code();
}
