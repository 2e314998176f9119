package com.obmevan.share.utils.data_structures;

/**
 * Common base class of the value objects, such as AACEncoder.Config.
 */
public abstract class BaseObject {
}
