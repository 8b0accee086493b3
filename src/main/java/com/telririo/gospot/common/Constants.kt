/*
 * Declares an empty Constants class with no members.
 */
package com.telririo.gospot.common

class Constants
