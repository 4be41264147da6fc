package q4

/** An FCM token as the token callbacks get it. */
class TokenResult(val token: String)
