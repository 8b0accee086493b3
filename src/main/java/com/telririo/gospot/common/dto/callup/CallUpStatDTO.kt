/*
 * Read-only counts; not a data class, so equality is identity.
 */
package com.telririo.gospot.common.dto.callup

class CallUpStatDTO (val label: String, val want: Int, val wantProgress : Int, val will: Int, val willProgress: Int) {
}
