package net.dorrilin.common.services;

/**
 * The app's messaging service, declared in the manifest; the base does the work.
 */
public class FirebaseMessageService extends FirebaseMessageServiceBase {
}
