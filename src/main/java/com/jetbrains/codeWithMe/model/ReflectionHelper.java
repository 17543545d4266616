package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * Resolves methods and fields by member id, and packs arguments for reflective calls.
 */
public final class ReflectionHelper {

  /**
   * Members by id. Its data is empty, so every lookup fails.
   */
  private static final Map<Long, Member> members = Collections.emptyMap();

  private ReflectionHelper() {
  }

  public static Object[] args(Object... args) {
    return args;
  }

  public static Object[] emptyArgs() {
    return new Object[0];
  }

  public static Method method(long id, long key) throws NoSuchMethodException {
    Member member = members.get(id);
    if (!(member instanceof Method)) {
      throw new NoSuchMethodException("No method with id " + id);
    }
    return (Method) member;
  }

  public static Field field(long id, long key) throws NoSuchFieldException {
    Member member = members.get(id);
    if (!(member instanceof Field)) {
      throw new NoSuchFieldException("No field with id " + id);
    }
    return (Field) member;
  }
}
