package com.evvania.katalon.entity;

/**
 * Base of the host studio's project items, such as the test suite a run executes.
 */
public abstract class Entity {
}
