package com.brisalio.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks int values that represent a view visibility. */
@Retention(RetentionPolicy.SOURCE)
public @interface VisibilityInt {}
