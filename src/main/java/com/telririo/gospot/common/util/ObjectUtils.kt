package com.telririo.gospot.common.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ObjectUtils {
    companion object {
        // Deep copy through Java serialization
        fun <T> cloneObject(obj: T): T? {
            var bo: ByteArrayOutputStream? = null
            var bi: ByteArrayInputStream? = null
            var oo: ObjectOutputStream? = null
            var oi: ObjectInputStream? = null
            var cloneObj: T? = null
            try {
                bo = ByteArrayOutputStream()
                oo = ObjectOutputStream(bo)
                oo.writeObject(obj)
                bi = ByteArrayInputStream(bo.toByteArray())
                oi = ObjectInputStream(bi)
                // The cast is unchecked, so a type mismatch surfaces only where the caller uses
                // the result.
                cloneObj = oi.readObject() as T
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } finally {
                try {
                    oo?.close()
                    oi?.close()
                    bo?.close()
                    bi?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return cloneObj
        }

    }
}
