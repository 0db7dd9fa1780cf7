/*
 * Delivers events to handlers registered for the event's exact class, each handler running on the
 * executor it was subscribed with. Until enablePublishingAndFlushPending is called, publish only
 * queues events. That call then replays the queue in arrival order, and later publishes dispatch
 * at once. The outer map is guarded by the bus's monitor, while each per-type map is a
 * ConcurrentHashMap, so dispatch can iterate it after the lock is released.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** An executor backed {@link Publisher} that implements the {@link Subscriber} interface. */
class EventBus implements Publisher, Subscriber {
  /**
   * Lookup uses the event's getType as the key, so a handler registered for a supertype gets
   * nothing. Subscribing the same handler again replaces its executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType =
      new HashMap<>();
  /**
   * Executor for the two-argument subscribe.
   */
  private final Executor executor;
  /**
   * Non-null until enablePublishingAndFlushPending runs. While it is set, publish only queues events. Once it
   * is null it stays null.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // Only the queue check holds the lock, so handlers are never started while the bus is locked.
    synchronized (this) {
      Queue<Event<?>> pendingEvents = this.pendingEvents;
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Each handler gets its own task. The entry set is a live view of a ConcurrentHashMap, so
    // concurrent subscribe or unsubscribe does not throw here.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> evt) {
    Map<EventHandler<Object>, Executor> subscribers = handlersByType.get(evt.getType());
    if (subscribers == null) {
      // No handlers for this type means the event is dropped.
      return Collections.emptySet();
    }
    return subscribers.entrySet();
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlersByType.containsKey(type)) {
      handlersByType.put(type, new ConcurrentHashMap<>());
    }
    handlersByType.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, executor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!handlersByType.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlersByType.get(type);
    handlers.remove(handler);
    // Empty per-type maps are removed, so a later publish takes the empty-set path.
    if (handlers.isEmpty()) {
      handlersByType.remove(type);
    }
  }

  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> pending = null;
    synchronized (this) {
      // After the first call the field is null, so a second call does nothing.
      if (pendingEvents != null) {
        pending = pendingEvents;
        pendingEvents = null;
      }
    }
    if (pending != null) {
      // The replay runs outside the lock. Each publish now sees a null queue and dispatches
      // directly.
      for (Event<?> event : pending) {
        publish(event);
      }
    }
  }
}
