;; Two value nodes feed an accumulator; the graph goes to JSON and back.
(use 'ixmeria.core)

(defgraph g)
(defnode g a `set-value {})
(defnode g b `set-value {})
(defaccu g sum `set-and-accumulate 2)
(conn! a sum :in0)
(conn! b sum :in1)

(send a set-value 3)
(send b set-value 4)
(await a b)
(await sum)
(println "sum:" (:value @sum))

(def json (serialize-graph g))
(println json)

(defgraph g2)
(deserialize-graph g2 json)
(aliasnode g2 a2 (:id @a))
(aliasnode g2 sum2 (:id @sum))
(send a2 set-value 10)
(await a2)
(await sum2)
(println "sum after deserialize:" (:value @sum2))
(shutdown-agents)
