// Stand-in for the ProfilePassport SDK's notice (the SDK cannot be had): what PPNoticeReceiver hands on.
package jp.co.profilepassport.ppsdk.notice

data class PPNotice(val noticeId: String?, val title: String?, val message: String?)
