package esecurity.enroll.constants;

/**
 * DS: qualified signature key; CNS: authentication (CNS) key.
 */
public enum KeyType {
	/**
	 * Declaration order fixes the ordinals: DS is 0 and CNS is 1.
	 */
	DS,
	CNS
}
