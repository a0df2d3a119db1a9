package com.wellalor;

/*
 * The service the pages start through AlarmManager (startPushService) and stop (stopPushService):
 * the PushService poller under the name the callers use.
 */
public class AlarmService extends PushService {
}
