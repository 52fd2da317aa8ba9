package com.mivaria.operate.anti.entity;

/**
 * How tips look; the SDK's plain tips take none of it.
 */
public class StyleEntity {
}
