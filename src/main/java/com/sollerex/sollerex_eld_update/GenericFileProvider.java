/*
 * Subclass of the support library's FileProvider with nothing added or overridden.
 */
package com.sollerex.sollerex_eld_update;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{

}
