// Stand-in for Koin 1.x's androidContext() (see org.koin.core.Koin).
package org.koin.android.ext.koin

import android.content.Context
import org.koin.dsl.module.ModuleDefinition

fun ModuleDefinition.androidContext(): Context = koin.androidContext
