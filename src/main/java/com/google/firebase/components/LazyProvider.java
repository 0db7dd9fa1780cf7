package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Wraps a {@link Provider}, caching the value it creates forever the first time it is retreived. */
final class LazyProvider<T> implements Provider<T> {
  /**
   * A sentinel rather than null, so a factory that returns null is cached like any other value.
   */
  private static final Object UNINITIALIZED = new Object();
  private volatile Object value = UNINITIALIZED;
  private volatile Provider<T> delegate;

  LazyProvider(ComponentFactory<T> factory, ComponentContainer container) {
    this.delegate = () -> factory.create(container);
  }

  @Override
  public final T get() {
    // Read value from provider. If it is not initialized, synchronize and check again.
    Object localValue = value;
    if (localValue == UNINITIALIZED) {
      synchronized (this) {
        localValue = value;
        if (localValue == UNINITIALIZED) {
          // Runs the factory at most once. If it throws, value stays unset and the next get
          // retries.
          localValue = delegate.get();
          value = localValue;

          // Drop reference to delegate.
          delegate = null;
        }
      }
    }
    @SuppressWarnings("unchecked")
    T result = (T) localValue;
    return result;
  }
}
