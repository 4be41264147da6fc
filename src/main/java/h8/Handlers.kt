/*
 * Five PushHandlers, one for each pushType from "1" to "5".
 */
package h8

import i8.PushHandler

class HandlerOne : PushHandler("1")

class HandlerTwo : PushHandler("2")

class HandlerThree : PushHandler("3")

class HandlerFour : PushHandler("4")

class HandlerFive : PushHandler("5")
