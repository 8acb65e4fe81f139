/*
 * Static helpers for debugging and null handling, with no shared state. dump prints an object's
 * runtime class header, then walks the class hierarchy upward and prints every declared field with
 * its current value to standard error. The isEqual overloads compare values so that nulls are
 * tolerated and arrays are compared by content. The ifNotNull family picks between a possibly-null
 * value and a fallback, and the variants without Nullable in their name throw through
 * Preconditions when the value they pick is null.
 */
package com.brisalio.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.annotation.Nullable;

public abstract class ObjectUtils
{
   public static void dump(String label, Object v)
   {
      // v must not be null, since getClass is called on it directly.
      Class<?> type = v.getClass();
      
      System.err.printf("=== %s ===\n", label);
      
      if (type.isInterface())
         System.err.printf("+ interface %s\n", type.getCanonicalName());
      else if (type.isAnnotation())
         System.err.printf("+ annotation %s\n", type.getCanonicalName());
      else if (type.isEnum())
         System.err.printf("+ enum %s\n", type.getCanonicalName());
      else if (type.isPrimitive())
         System.err.printf("+ primitive %s\n", type.getCanonicalName());
      else
         System.err.printf("+ class %s\n", type.getCanonicalName());
      
      if (type.getSuperclass() != Object.class)
         System.err.printf("+    extends %s\n", type.getSuperclass().getSimpleName());
         
      if (type.getInterfaces().length != 0)
         System.err.printf("+    implements %s\n", Lists.transform(
               ImmutableList.copyOf(type.getInterfaces()), new Function<Class<?>, Object>() {
               @Override public String apply(Class<?> v)
               {
                  return v.getSimpleName();
               }}));
      
      // Stops before Object, so inherited fields are listed under the class that declares them,
      // private ones included.
      while (type != Object.class)
      {
         System.err.printf("-- declared in: %s --\n", type);
         
         for (Field f : type.getDeclaredFields())
         {
            String tname;
            
            // A plain class type prints its simple name, and a parameterized or type-variable type
            // prints its full generic form, for example java.util.List<java.lang.String>.
            if (f.getGenericType() instanceof Class)
               tname = f.getType().getSimpleName();
            else
               tname = f.getGenericType().toString();
            
            try
            {
               // If making the field accessible or reading it fails, the field is still listed
               // with ??? instead of ending the dump.
               f.setAccessible(true);
               Object vl = f.get(v);
               
               System.err.printf("-  (%s)%s = (%s)%s\n", 
                     tname, f.getName(), vl == null ? "null" : vl.getClass().getSimpleName(), vl == null ? "" : vl);
            }
            catch (IllegalAccessException e)
            {
               System.err.printf("-  (%s)%s = ???\n", tname, f.getName());
            }
            catch (RuntimeException e)
            {
               System.err.printf("-  (%s)%s = ???\n", tname, f.getName());
            }
         }
         
         type = type.getSuperclass();
      }
      
      System.err.printf("===\n");
   }

   public static <P, C extends P> boolean isEqual(@Nullable C a, @Nullable P b)
   {
      // True for the same reference or for two nulls, and false when only a is null.
      if (a == b)
         return true;
      else if (a == null)
         return false;
      else if (a.getClass().isArray())
         return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
      else
         return a.equals(b);
   }

   public static boolean isEqual(boolean a, boolean b)
   {
      return a == b;
   }

   public static boolean isEqual(int a, int b)
   {
      return a == b;
   }

   public static boolean isEqual(long a, long b)
   {
      return a == b;
   }

   public static boolean isEqual(double a, double b)
   {
      // Primitive == treats NaN as unequal to itself and 0.0 as equal to -0.0, unlike
      // Double.equals.
      return a == b;
   }

   public static boolean isEqual(float a, float b)
   {
      return a == b;
   }

   public static <T> T ifNotNullElse(@Nullable T a, T b)
   {
      if (a == null)
      {
         // b is checked only when it is chosen, so a non-null a with a null b still succeeds.
         Preconditions.checkNotNull(b);
         return b;
      }
      else
         return a;
   }

   @Nullable
   public static <T> T ifNotNullElseNullable(@Nullable T a, @Nullable T b)
   {
      return a == null ? b : a;
   }

   public static <T> T ifNotNullElse(@Nullable T a, Supplier<T> b)
   {
      if (a != null)
         return a;
      else
      {
         // The supplier runs only when a is null, so the fallback is computed lazily, and a null
         // result throws.
         T res = b.get();
         
         Preconditions.checkNotNull(res);
         return res;
      }
   }

   @Nullable
   public static <T> T ifNotNullElseNullable(@Nullable T a, Supplier<T> b)
   {
      // The supplier's result is returned without a check.
      return a != null ? a : b.get();
   }

   @Nullable
   public static <F, T> T ifNotNull(@Nullable F v, Function<F, T> d)
   {
      // d is applied only to a non-null value, and its result may be null.
      return v == null ? null : d.apply(v);
   }

   public static <F, T> T ifNotNullElse(@Nullable F v, Function<F, T> d, T e)
   {
      // e is checked only when v is null, and d's result is checked only when v is not.
      if (v == null)
      {
         Preconditions.checkNotNull(e);
         return e;
      }
      else
      {
         T res = d.apply(v);
         
         Preconditions.checkNotNull(res);
         return res;
      }
   }

   @Nullable
   public static <F, T> T ifNotNullElseNullable(@Nullable F v, Function<F, T> d,
         @Nullable T e)
   {
      return v == null ? e : d.apply(v);
   }
}
