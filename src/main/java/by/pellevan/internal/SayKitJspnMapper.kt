/*
 * Parses the JSPN parameter string given to the trackFull methods into an Android Bundle of typed
 * values.
 */
package by.pellevan.internal

import android.os.Bundle

class SayKitJspnMapper(
    private val sayKitExternalFirebaseCrashlytics: SayKitExternalFirebaseCrashlytics,
    private val sayKitLogger: SayKitLogger
) {
    /**
     * Each entry has the form key%|%value%|%type}&%&{. For example,
     * "level%|%5%|%int}&%&{name%|%bob%|%string}&%&{" gives Int level = 5 and String name = "bob".
     * Any type other than int, bool or float is stored as a string. Null input gives an empty
     * bundle.
     */
    fun map(jspn: String?): Bundle {
        val parameters = Bundle()
        if (null == jspn) {
            return parameters
        }
        try {
            var parametersString: String = jspn
            while (parametersString.isNotEmpty()) {
                val keyEnd = parametersString.indexOf("%|%")
                // A missing delimiter makes indexOf return -1 and substring throw, and toInt or
                // toFloat throw on bad numbers. The catch below then stops parsing but keeps the
                // entries already added.
                val key = parametersString.substring(0, keyEnd)
                parametersString = parametersString.substring(keyEnd + 3)
                val valueEnd = parametersString.indexOf("%|%")
                val value = parametersString.substring(0, valueEnd)
                parametersString = parametersString.substring(valueEnd + 3)
                val typeEnd = parametersString.indexOf("}&%&{")
                val type = parametersString.substring(0, typeEnd)
                parametersString = parametersString.substring(typeEnd + 5)

                when (type) {
                    "int" -> {
                        parameters.putInt(key, value.toInt())
                    }

                    "bool" -> {
                        // toBoolean is true only for "true" in any letter case, so any other value
                        // becomes false.
                        parameters.putBoolean(key, value.toBoolean())
                    }

                    "float" -> {
                        parameters.putFloat(key, value.toFloat())
                    }

                    else -> {
                        parameters.putString(key, value)
                    }
                }
            }
        } catch (t: Throwable) {
            sayKitLogger.error("Failed to parse JSPN", t)
            sayKitExternalFirebaseCrashlytics.recordException(t)
        }

        return parameters
    }
}
