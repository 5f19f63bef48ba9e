/*
 * Decides membership entitlements from plain flags and counts supplied by callers. Most perks
 * reduce to hasBabyPerks, which is true when either the user is a member or the baby is on a
 * member plan. Owned-baby limits and custom fonts depend only on the user's own membership, and
 * negative counts throw IllegalArgumentException. For example, canInviteToBaby returns false for
 * an owner who is not a member, even when the baby is on a member plan.
 */
package com.cyvador.bubbook.data.membership

/**
 * 会员权益判定。所有方法纯函数、无平台 API、不碰 UI/存储。
 */
object MembershipAccess {
    /** 免费计划：一个用户最多拥有这么多本宝宝。 */
    const val FREE_OWNED_BABIES = 1
    /** 「拥有者+成员」合并人数上限。 */
    const val MAX_FAMILY_MEMBERS = 6

    /** 能否新建一本以「你为拥有者」的宝宝。 */
    fun canAddOwnedBaby(isMember: Boolean, ownedCount: Int): Boolean {
        require(ownedCount >= 0) { "ownedCount 不能为负: $ownedCount" }
        // With FREE_OWNED_BABIES = 1, a free user who owns 0 babies may add one, but one who owns
        // 1 may not; members always get true.
        return isMember || ownedCount < FREE_OWNED_BABIES
    }

    /**
     * 能否向宝宝添加成员。只看权益，[memberCount] 仅校验非负。
     */
    fun canInviteMember(isMember: Boolean, memberCount: Int): Boolean {
        require(memberCount >= 0) { "memberCount 不能为负: $memberCount" }
        // The result depends on isMember alone, so a member with 10 members still gets true.
        return isMember
    }

    // 以下权益在「本人是会员」或「宝宝在会员套餐」（[babyOnMemberPlan]）任一成立时可用，见 [hasBabyPerks]。

    /** 小组件。 */
    fun canUseWidgets(isMember: Boolean, babyOnMemberPlan: Boolean = false): Boolean =
        hasBabyPerks(isMember, babyOnMemberPlan)

    /** 安抚事件记录。 */
    fun canRecordSoothe(isMember: Boolean, babyOnMemberPlan: Boolean = false): Boolean =
        hasBabyPerks(isMember, babyOnMemberPlan)

    /** 安抚混合。 */
    fun canMixSoothe(isMember: Boolean, babyOnMemberPlan: Boolean = false): Boolean =
        hasBabyPerks(isMember, babyOnMemberPlan)

    /** 记录照片附件。 */
    fun canAttachPhoto(isMember: Boolean, babyOnMemberPlan: Boolean = false): Boolean =
        hasBabyPerks(isMember, babyOnMemberPlan)

    /**
     * 能否把好友邀请进该宝宝家庭。拥有者须本人是会员；非拥有者须宝宝在会员套餐。
     */
    fun canInviteToBaby(isOwner: Boolean, isMember: Boolean, babyOnMemberPlan: Boolean): Boolean =
        if (isOwner) isMember else babyOnMemberPlan

    /** 能否加入他人宝宝：登录即可。 */
    fun canJoinBaby(signedIn: Boolean): Boolean = signedIn

    /** 自定义字体（与宝宝无关，仅本人会员）。 */
    fun canUseCustomFonts(isMember: Boolean): Boolean = isMember

    /** 「本人是会员」或「当前宝宝在会员套餐」二者任一即有协作/便捷权益。 */
    fun hasBabyPerks(isMember: Boolean, babyOnMemberPlan: Boolean): Boolean =
        isMember || babyOnMemberPlan
}
