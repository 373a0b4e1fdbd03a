package ru.sybetec.vpn.design.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * The nested objects below have no members of their own; they only serve as names to group
 * resources by kind.
 */
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * Reads the bytes of the resource file at [path] as a ByteArray.
   * @return Byte array containing the file data.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ru.sybetec.vpn.design.resources/" + path)

  /**
   * Uses the same folder prefix as readBytes, so a path that works for one resolves to the same
   * file in the other.
   */
  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("composeResources/ru.sybetec.vpn.design.resources/" + path)
}
