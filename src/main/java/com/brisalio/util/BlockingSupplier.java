package com.brisalio.util;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A single-slot supplier. Interface is similar to BlockingQueue.
 * - {@link #put} for producers; does not block and returns false if a value is already waiting.
 * - {@link #get()} for consumers; blocks until a value is available.
 */
public class BlockingSupplier<T> implements Supplier<T>
{
  @Override
  public T get()
  {
    try
    {
      // An empty Optional carries a null value through the deque.
      return deque.take().orNull();
    }
    catch (InterruptedException e)
    {
      TristanLogger.error(e);
      // Rethrows the interrupt wrapped unchecked; the null return is never reached.
      Throwables.propagate(e);
      return null;
    }
  }

  public boolean put(T value)
  {
    // Capacity 1: a second put returns false until a consumer takes the value.
    return deque.offer(Optional.fromNullable(value));
  }

  private final BlockingDeque<Optional<T>> deque = new LinkedBlockingDeque<>(1);
}
