/*
 * Looks up a type's display name or a role-specific line in the type list read from
 * SharedPreferencesUtils, matching on key and returning an empty string when no key matches.
 */
package com.telririo.gospot.common.util

import com.orhanobut.logger.Logger

class TypeUtils {

    companion object {

        fun getTypeName(type: Int): String {
            val types = SharedPreferencesUtils.getTypes()
            Logger.d("type size:${types.size}")
            for (item in types) {
                if (item.key == type) {
                    return item.name
                }
            }
            return ""
        }

        fun getLine(type: Int, role: Int): String {
            for (item in SharedPreferencesUtils.getTypes()) {
                if (item.key == type) {
                    // Role 0 selects youngLine; every other role gets ogLine.
                    return when (role) {
                        0 -> item.youngLine
                        else -> item.ogLine
                    }
                }
            }
            return ""
        }

    }

}
