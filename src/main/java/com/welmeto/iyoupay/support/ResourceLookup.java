/*
 * Reads an int resource id by type and name from the app's R class. It returns 0, with the
 * exception printed, when the R class, the type or the field is missing, so callers must treat 0
 * as not found.
 */
package com.welmeto.iyoupay.support;

import android.content.Context;

public final class ResourceLookup { // 通过反射读取应用 R 类中的资源 id
    public static int getResourceId(Context context, String resourceType, String resourceName) {
        int id = 0;
        int i = 0;

        String packageName = context.getPackageName();
        // The R class is looked for only in the package named by getPackageName.
        String className = packageName + ".R";

        try {
            Class cls = Class.forName(className);
            Class<?>[] cc = cls.getClasses();

            Class temp = null;

            for (i = 0; i < cc.length; i++) {
                // Nested class names look like pkg.R$layout, so the part after '$' is the type;
                // e.g. getResourceId(ctx, "drawable", "icon") reads R$drawable.icon.
                String[] sp = cc[i].getName().split("\\$");
                String type = sp[1];
                if (type.equals(resourceType)) {
                    temp = cc[i];
                    break;
                }
            }

            if (temp != null) {
                // The field is static, so the object passed to getInt is ignored.
                id = temp.getField(resourceName).getInt(temp);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }
}
