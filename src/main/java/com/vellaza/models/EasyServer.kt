/*
 * Declares EasyServer as a plain Server subtype with no added members.
 */
package com.vellaza.models

import com.elradex.wallpapersbase.models.Server

class EasyServer : Server()
