;; Tests for ixmeria.core covering graph building, wiring, value propagation through agents, node
;; lookup and a JSON round trip. Each test rebinds g with a fresh defgraph, so no wiring carries
;; over between tests. Sends run asynchronously, so assertions come only after await.
(ns ixmeria.core-test
  (:use clojure.test ixmeria.core))

(deftest builds-a-graph
  (defgraph g)
  (defnode g n `set-value {:value 1})
  (defaccu g acc `set-and-accumulate 3)
  (is (= n (get (:nodes @g) (:id @n))))
  (is (= ["ixmeria.core/set-value" '() 1] ((juxt :func :targets :value) @n)))
  ;; An accumulator of size 3 gets zeroed ports :in0 to :in2; :in3 is never created, so select-keys
  ;; leaves it out.
  (is (= {:in0 0 :in1 0 :in2 0} (select-keys @acc [:in0 :in1 :in2 :in3]))))

(deftest connects-and-disconnects
  (defgraph g)
  (defnode g a `set-value {})
  (defnode g b `set-value {})
  (conn! a b :value)
  (conn! g (:id @a) (:id @b) :other)
  ;; New targets are prepended, so reverse restores connection order; conn! accepts agents or a
  ;; graph plus ids.
  (is (= [[b (:id @b) :value] [b (:id @b) :other]]
         (map (juxt :agent :id :port) (reverse (:targets @a)))))
  (disconn! a b :value)
  (disconn! g (:id @a) (:id @b) :other)
  (is (empty? (:targets @a))))

(deftest propagates-values
  (defgraph g)
  (defnode g a `set-value {})
  (defnode g b `set-value {})
  (defaccu g acc `set-and-accumulate 2)
  (conn! a acc :in0)
  (conn! b acc :in1)
  (send a set-value 2)
  (send b set-value :x 5)
  (await a b)
  ;; Sends made inside a and b's actions are held until those actions finish, so acc must be
  ;; awaited separately.
  (await acc)
  (is (= [2 5] [(:value @a) (:x @b)]))
  ;; The keyed set on b still forwards 5 to :in1, so the sum is 2 + 5 = 7.
  (is (= [2 5 7] ((juxt :in0 :in1 :value) @acc)))
  ;; dispatch returns its value; :in1 becomes 3, giving 2 + 3 = 5.
  (is (= 3 (dispatch (:targets @b) 3)))
  (await acc)
  (is (= [2 3 5] ((juxt :in0 :in1 :value) @acc)))
  (is (= #{2 3} (set (get-ports @acc)))))

(deftest looks-nodes-up
  (defgraph g)
  (defnode g n `set-value {})
  (aliasnode g m (:id @n))
  (is (identical? n (get-node g (:id @n))))
  (is (identical? n m)))

(deftest serializes-and-deserializes
  (defgraph g)
  (defnode g a `set-value {})
  (defaccu g acc `set-and-accumulate 1)
  (conn! a acc :in0)
  (let [json (serialize-graph g)]
    (is (string? json))
    (defgraph g2)
    (deserialize-graph g2 json))
  (aliasnode g2 a2 (:id @a))
  (aliasnode g2 acc2 (:id @acc))
  (is (not= a a2))
  (send a2 set-value 4)
  (await a2)
  (await acc2)
  (is (= [4 4] ((juxt :in0 :value) @acc2)))
  ;; The original acc never received a value, so the default 0 is returned.
  (is (= 0 (:value @acc 0))))

(deftest branches
  (testing "dispatch with no targets returns the value"
    (is (= 3 (dispatch '() 3))))
  (testing "disconn! removes only the matching target and port"
    (defgraph g)
    (defnode g a `set-value {})
    (defnode g b `set-value {})
    (defnode g c `set-value {})
    (conn! a b :in0)
    (conn! a b :in1)
    (conn! a c :in0)
    (disconn! a b :in0)
    (is (= #{[(:id @b) :in1] [(:id @c) :in0]} (set (map (juxt :id :port) (:targets @a))))))
  (testing "get-ports with another prefix"
    (is (= [2] (get-ports {:in0 1 :out0 2 :value 3} "out"))))
  (testing "defnode keeps the :targets it is given"
    (defgraph g)
    (defnode g n `set-value {:targets [:t]})
    (is (= [:t] (:targets @n)))))
