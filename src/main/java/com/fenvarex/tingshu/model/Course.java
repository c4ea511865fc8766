package com.fenvarex.tingshu.model;

/** A course; named by an unused field only. */
public class Course {
}
